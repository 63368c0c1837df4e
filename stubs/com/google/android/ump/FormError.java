// Stand-in for Google's User Messaging Platform FormError (no consent form here): never produced.
package com.google.android.ump;

public class FormError {
}
