/*
 * Downloads a list of URIs over HTTP into temporary files and publishes each saved file paired
 * with its MIME type. The constructor creates one empty temp file per URI up front, keeping the
 * URI path's extension as the suffix. doInBackground then fetches each entry with an HttpClient
 * built with proxy authentication support, copies the body into its file and publishes it. Entries
 * are visited in the map's iteration order, not the order of the given list.
 */
package com.drasatia.studio.core.tasks;

import com.drasatia.client.webservice.HttpClientFactory;
import com.drasatia.common.util.MimeTypeUtil;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.proxy.ProxyAuthenticationProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.keyvalue.DefaultMapEntry;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.jdesktop.application.Application;

public class DownloadURITask extends StudioTask<Void, Map.Entry<String, File>> {

	private final Map<URI, File> mURIAndFiles = new ConcurrentHashMap<URI, File>();
	private final HttpClient mClient = HttpClientFactory
			.createHttpClient(new ProxyAuthenticationProvider(
					Application.getInstance().getContext()));

	public DownloadURITask(List<URI> pURIList) throws IOException {
		super("bar", true);
		Validate.notNull(pURIList);

		for (URI uri : pURIList) {

			String extension = FilenameUtils.getExtension(uri.getPath());

			// With no extension a null suffix is passed, so createTempFile uses its default
			// ".tmp"; a path like /img/a.png gives ".png".
			if (extension.isEmpty()) {
				extension = null;
			} else {
				extension = "." + extension;
			}
			this.mURIAndFiles.put(uri,
					File.createTempFile("image", extension));
		}
	}

	@Override
	protected Void doInBackground() throws Exception {

		setProgress(0, 0, mURIAndFiles.size());

		int i = 0;

		for (Map.Entry<URI, File> entry : mURIAndFiles.entrySet()) {

			if (isCancelled()) {
				break;
			}

			setProgress(i++, 0, mURIAndFiles.size());

			HttpResponse response = mClient.execute(new HttpGet(entry.getKey()));

			int statusCode = response.getStatusLine().getStatusCode();
			// Non-2xx responses have their body consumed and their temp file deleted, and nothing
			// is published for them.
			if (statusCode < 200 || statusCode >= 300) {
				EntityUtils.consume(response.getEntity());
				FileUtils.deleteQuietly(entry.getValue());
				continue;
			}

			File file = entry.getValue();

			try (InputStream inputStream = response.getEntity().getContent();
					OutputStream outputStream = FileUtils
							.openOutputStream(file)) {

				IOUtils.copy(inputStream, outputStream);
			}

			Header contentTypeHeader = response
					.getFirstHeader("Content-Type");

			// The Content-Type header wins; without it the type is detected from the saved file,
			// and application/octet-stream is the last fallback.
			String mimeType = (contentTypeHeader == null) ? MimeTypeUtil
					.detectMimeType(file) : contentTypeHeader.getValue();

			this.publish(new DefaultMapEntry(
					mimeType!=null?mimeType:"application/octet-stream",
					file));
		}

		return null;
	}
}
