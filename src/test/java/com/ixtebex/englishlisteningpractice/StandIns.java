package com.ixtebex.englishlisteningpractice;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import stubserver.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Brings up what runs and tests need around the app: the content-server stand-in on loopback, the
 * redirect of every *.example URL to it, and the device's part of a DownloadManager download.
 */
public final class StandIns {
    private StandIns() {
    }

    /** Starts the server and the redirect once per JVM (Robolectric loads this class once per sandbox). */
    public static synchronized Path up() {
        try {
            if (System.getProperty("stubserver.port") == null) {
                Path data = Files.createTempDirectory("server-data");
                Path source = Paths.get("stubs/server/data");
                try (Stream<Path> files = Files.walk(source)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        Files.copy(f, data.resolve(source.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                int port = new ContentServer(data).start();
                redirect(new URL("http://127.0.0.1:" + port + "/"));
                System.setProperty("stubserver.data", data.toString());
                System.setProperty("stubserver.port", String.valueOf(port));
            }
            return Paths.get(System.getProperty("stubserver.data"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** http(s) URLs of *.example hosts go to the server (made with the JDK's own handler); other hosts but loopback are refused. */
    private static void redirect(URL server) {
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String host = url.getHost();
                if (host.endsWith(".example")) {
                    URLConnection connection = new URL(server, url.getFile()).openConnection();
                    connection.setRequestProperty(ContentServer.HOST_HEADER, host);
                    return connection;
                }
                if (host.equals("127.0.0.1") || host.equals("localhost")) {
                    return new URL(server, url.toString()).openConnection();
                }
                throw new IOException("no network here: " + url);
            }
        });
    }

    /** Plays the device's part for every pending download: fetches it, marks it done, sends the broadcast. */
    public static void finishDownloads(Context context) {
        up();
        ShadowDownloadManager downloads = Shadow.extract(context.getSystemService(DownloadManager.class));
        for (long id = 0; id <= downloads.getRequestCount() + 1; id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request == null) continue;
            ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
            if (shadow.getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
            File target = new File(shadow.getDestination().getPath());
            target.getParentFile().mkdirs();
            try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
                long size = Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                shadow.setTotalSize(size);
                shadow.setBytesSoFar(size);
                shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                shadow.setStatus(DownloadManager.STATUS_FAILED);
            }
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric's download cursor lacks isAfterLast, which the app's pending-download check walks with (registered in robolectric.properties). */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public boolean isAfterLast() {
                    return getPosition() >= getCount();
                }
            };
        }
    }
}
