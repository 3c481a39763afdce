package com.ixbetor.soudais;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, /7.html at the stream's host and port, and reads its line:
 * current listeners, status, peak, maximum and unique listeners, bitrate, song title. A page that
 * cannot be read or parsed gives null.
 */
public class UrlMetadataTask extends AsyncTask<String, Void, StreamMetadata> implements TrackInfoTask {
	private final UrlTaskCallback callback;

	public UrlMetadataTask(UrlTaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		try {
			URL stream = new URL(urls[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection)page.openConnection();
			// The server answers any other client with the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
			// 15 s for both connecting and reading, so a silent server ends in null rather than a
			// hang.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			StringBuilder html = new StringBuilder();
			try {
				Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
				char[] buffer = new char[1024];
				// A cancel stops reading. AsyncTask then calls onCancelled instead of
				// onPostExecute, so the callback is not reached.
				for (int count; (count = reader.read(buffer)) > 0 && !isCancelled(); ) {
					html.append(buffer, 0, count);
				}
			} finally {
				connection.disconnect();
			}
			return parse(html.toString());
		} catch (IOException | RuntimeException ex) {
			// Parse failures also give null: a non-number field, or fewer than six fields.
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		callback.onMetadata(metadata);
	}

	private static StreamMetadata parse(String html) {
		// (?is) makes the match case-insensitive and lets the dot cross lines. Everything up to
		// and including <body ...> goes, and everything from </body> on. A page without body tags
		// keeps all its text.
		String body = html.replaceAll("(?is).*<body[^>]*>|</body>.*", "");
		// The limit of 7 keeps commas inside the song title. For example, "5,1,10,100,8,128,A, B"
		// gives the title "A, B".
		String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		StreamMetadata metadata = new StreamMetadata();
		metadata.currentListeners = Integer.parseInt(fields[0].trim());
		metadata.online = Integer.parseInt(fields[1].trim());
		metadata.peakListeners = Integer.parseInt(fields[2].trim());
		metadata.maxListeners = Integer.parseInt(fields[3].trim());
		metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
		metadata.bitrate = Integer.parseInt(fields[5].trim());
		// A line with exactly six fields has no title, so it gets an empty string.
		metadata.streamTitle = fields.length > 6 ? fields[6].trim() : "";
		return metadata;
	}
}
