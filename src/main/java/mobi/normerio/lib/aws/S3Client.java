/*
 * Moves files between local paths and HTTP URLs. Downloads send a GET through HttpURLConnection
 * and write the body to a file, while uploads wrap a file in a ProgressFileEntity and PUT it with
 * Apache DefaultHttpClient. Download errors reach the caller as exceptions, but upload errors are
 * swallowed and show only as a false result.
 */
package mobi.normerio.lib.aws;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import mobi.normerio.lib.im.OutgoingMessage;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Utility class that downloads and uploads files on Amazon's Simple Storage
 * Service.
 */
public final class S3Client {
	public GeneratedMessageLite.GeneratedExtension<?, ?> extension;
	public ExtensionRegistryLite extensionRegistry;

	/**
	 * Returns true only for a 200 response, after the whole body has been written to filePath,
	 * which is created or overwritten; any other status returns false and writes no file. Parsing
	 * the URL first makes a malformed URL fail before any connection is opened.
	 */
	public static boolean downloadFile(String url, String filePath) throws MalformedURLException, FileNotFoundException, IOException, Exception {
		URL downloadUrl = null;
		try {
			downloadUrl = new URL(url);
		}
		catch (MalformedURLException e) {
			throw e;
		}
		try {
			URL myUrl = new URL(url);
			HttpURLConnection httpURLConnection = (HttpURLConnection) myUrl
					.openConnection();
			httpURLConnection.setRequestProperty("Connection", "close");
			httpURLConnection.setRequestProperty("User-Agent",
					"VoxlyAndroidClient");
			httpURLConnection.setRequestProperty("Content-Type",
					"application/octet-stream");
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setDoInput(true);

			httpURLConnection.connect();
			int statusCode = httpURLConnection.getResponseCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				File outputFile = new File(filePath);
				// A path that cannot be opened for writing throws FileNotFoundException here, and
				// callers treat that as a bad destination rather than a network failure.
				FileOutputStream fileOutput = new FileOutputStream(outputFile);
				InputStream inputStream = new BufferedInputStream(httpURLConnection.getInputStream(), 1024 * 8);
				byte[] buffer = new byte[1024];
				int bufferLength = 0;
				try {
					while ((bufferLength = inputStream.read(buffer)) > 0) {
						fileOutput.write(buffer, 0, bufferLength);
					}
				} finally {
					inputStream.close();
					fileOutput.close();
				}
				return true;
			} else {
				return false;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw e;
		} catch (FileNotFoundException fnf) {
			throw fnf;
		} catch (IOException io) {
			io.printStackTrace();
			throw io;
		} catch (Exception ex) {
			throw ex;
		}
	}


	/**
	 * 
	 * @return true if the upload succeeded and false otherwise
	 */
	public static boolean uploadFile(String filePath,
			String url, boolean sendAsCloudRedundancyReducedStorage, OutgoingMessage message, boolean showProgress) {
		File file = new File(filePath);
		return uploadFile(file, url,
				sendAsCloudRedundancyReducedStorage, message, showProgress);
	}

	/**
	 * 
	 * @return true if the upload succeeded and false otherwise
	 */
	public static boolean uploadFile(File file,
                                     String url,
                                     boolean sendAsCloudRedundancyReducedStorage,
                                     OutgoingMessage message,
                                     boolean showProgress) {

		String contentType = "application/octet-stream";
		HttpEntity entity = new ProgressFileEntity(file, contentType, message,
				showProgress);
		return putEntity(url, sendAsCloudRedundancyReducedStorage, entity);
	}

	/**
	 * Returns false at once for a malformed URL, false for any status other than 200, and false
	 * for every exception thrown while executing, so callers can retry but cannot tell the causes
	 * apart.
	 */
	public static boolean putEntity(String url,
			boolean sendAsCloudRedundancyReducedStorage, HttpEntity entity) {
		try {
			new URL(url);
		} catch (MalformedURLException e) {
			return false;
		}

		HttpPut request = new HttpPut(url);
		request.setHeader("Connection", "close");
		request.setHeader("User-Agent", "ParloAndroidClient");
		String contentType = "application/octet-stream";
		request.setHeader("Content-Type", contentType);

		// The x-amz-storage-class header asks S3 to store the object with reduced redundancy.
		if (sendAsCloudRedundancyReducedStorage) {
			request.setHeader("x-amz-storage-class", "REDUCED_REDUNDANCY");
		}
		request.setEntity(entity);

		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {

			HttpResponse response = httpclient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			// Reading the response body to the end releases the connection; the text itself is
			// discarded.
			EntityUtils.toString(response.getEntity(), "UTF-8");
			return statusCode == HttpStatus.SC_OK;
		} catch (ClientProtocolException ex) {
		} catch (IOException ex) {
		} catch (Exception ex) {
		} finally {
			// Each call builds its own client, so shutting down its connection manager here frees
			// the socket whether the request succeeded or threw.
			httpclient.getConnectionManager().shutdown();
		}
		return false;
	}
}
