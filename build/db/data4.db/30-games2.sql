-- Hangman and word search store each solved or found word here (VocabDatabase.addWord, source "Hangman" or
-- "Word Search").
CREATE TABLE IF NOT EXISTS Table1 (Col1, Col2, Col3, Col4);
