/*
 * Builds media3 HTTP data sources that stream one Dropbox file through the shared OkHttp client. A
 * transfer listener attaches the bearer token and the file path header each time the source starts
 * opening. It refreshes the account credential first when that credential is about to expire.
 */
package com.bravazo.dropfolio;

import androidx.annotation.NonNull;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.HttpUtils;

public class MyHttpDataSource {

    public static OkHttpDataSource createDataSource(String filename) {
        OkHttpDataSource dataSource = new OkHttpDataSource.Factory(HttpUtils.client).createDataSource();
        dataSource.addTransferListener(new TransferListener() {
            @Override
            public void onTransferInitializing(@NonNull DataSource source, @NonNull DataSpec dataSpec, boolean isNetwork) {
                try {
                    if (Account.mCredential == null) {
                        Account.restore(Application.sInstance.getBaseContext());
                    }
                    if (Account.mCredential.aboutToExpire()) {
                        try {
                            // A failed refresh is ignored and the current token is used; on
                            // success the thread waits one second before reading the token.
                            Account.getDropBoxClient().refreshAccessToken();
                            Thread.sleep(1000);
                        } catch (Throwable t) {}
                    }

                    dataSource.setRequestProperty("Authorization", "Bearer " + Account.mCredential.getAccessToken());
                    // Backslashes are doubled before quotes are escaped; reversing the order would
                    // also double the backslash added for each quote.
                    dataSource.setRequestProperty("Dropbox-API-Arg", escapeNonAscii("{\"path\":\"" + filename.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}"));
                } catch (Throwable t) {
                    Bravazo.log("", t);
                }
            }

            @Override
            public void onTransferStart(@NonNull DataSource source, @NonNull DataSpec dataSpec, boolean isNetwork) {
            }

            @Override
            public void onBytesTransferred(@NonNull DataSource source, @NonNull DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
            }

            @Override
            public void onTransferEnd(@NonNull DataSource source, @NonNull DataSpec dataSpec, boolean isNetwork) {
            }
        });
        return dataSource;
    }

    public static String escapeNonAscii(String str) {
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            if (c > 127) {  // Non-ASCII
                sb.append(String.format("\\u%04X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
