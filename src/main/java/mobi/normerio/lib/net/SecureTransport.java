/*
 * Stream transport whose handshake generates two symmetric session keys and sends them to the
 * server encrypted under a bundled public key. It then wraps the socket streams in
 * SecureInputStream and SecureOutputStream keyed with them before starting the base transport. The
 * algorithm names come from byte-array fields turned into strings with new String. Key generation
 * and the hello therefore both depend on those fields holding names the installed JCA providers
 * recognize.
 */
package mobi.normerio.lib.net;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

import mobi.normerio.lib.log.Logger;
import mobi.normerio.lib.net.transport.StreamTransport;
import mobi.normerio.lib.secure.SecureInputStream;
import mobi.normerio.lib.secure.SecureOutputStream;

public final class SecureTransport extends StreamTransport {
	/**
	 * Key for the output stream; it is null until generateKeys runs.
	 */
	private byte[] outKey;
	/**
	 * Key for the input stream; it is null until generateKeys runs.
	 */
	private byte[] inKey;
	private byte[] cipherName = {};
	private byte[] keyFactoryName = {};
	private byte[] keyGenName = {};

	public SecureTransport(Socket socket, Logger logger, int readTimeout) {
		super(socket, logger, readTimeout);
	}

	@SuppressLint("TrulyRandom")
	public void generateKeys() throws NoSuchAlgorithmException {
		KeyGenerator localKeyGenerator = KeyGenerator
				.getInstance(new String(this.keyGenName));
		localKeyGenerator.init(48);
		this.outKey = localKeyGenerator.generateKey().getEncoded();
		// Both keys come from the same generator with the same size setting, so they have equal
		// length.
		this.inKey = localKeyGenerator.generateKey().getEncoded();
	}

	/**
	 * Builds the client hello: a header followed by both session keys,
	 * encrypted with the server's public key.
	 */
	private byte[] buildHello() throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		// The bundled key bytes are parsed as an X.509 SubjectPublicKeyInfo structure.
		X509EncodedKeySpec localX509EncodedKeySpec = new X509EncodedKeySpec(
				new ServerPublicKey().encoded);
		KeyFactory localKeyFactory = KeyFactory.getInstance(new String(
				this.keyFactoryName));
		PublicKey localPublicKey = localKeyFactory
				.generatePublic(localX509EncodedKeySpec);
		Cipher localCipher = Cipher.getInstance(new String(this.cipherName));
		localCipher.init(Cipher.ENCRYPT_MODE, localPublicKey);
		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream(
				64);
		DataOutputStream localDataOutputStream = new DataOutputStream(
				localByteArrayOutputStream);
		// Plaintext layout is a zero short, four fixed bytes, the out key and then the in key; the
		// server must read the same order to assign the directions.
		localDataOutputStream.writeShort(0);
		localDataOutputStream.writeByte(212);
		localDataOutputStream.writeByte(154);
		localDataOutputStream.writeByte(48);
		localDataOutputStream.writeByte(19);
		localDataOutputStream.write(this.outKey);
		localDataOutputStream.write(this.inKey);
		localDataOutputStream.flush();
		// Closing has no effect on the ByteArrayOutputStream's contents, so toByteArray still
		// returns everything written.
		localDataOutputStream.close();
		return localCipher
				.doFinal(localByteArrayOutputStream.toByteArray());
	}

	private void setupStreams() throws IOException {
		this.in = new SecureInputStream(this.socket.getInputStream(), this.inKey);
		this.out = new SecureOutputStream(this.socket.getOutputStream(),
				this.outKey);
	}

	@Override
	public boolean handshake(boolean client) throws IOException {
		byte[] hello;
		try {
			generateKeys();
			hello = buildHello();
			// The hello goes out on the raw socket stream before the secure streams exist, so the
			// server holds both keys before any encrypted byte arrives.
			this.socket.getOutputStream().write(hello);
			this.socket.getOutputStream().flush();
			// Must follow generateKeys, because it reads both key fields.
			setupStreams();
			// Started only after in and out are replaced, so the base transport works over the
			// encrypted streams.
			super.start();
			return true;
		} catch (Exception localException) {
			throw new IOException("Secure Client Error while Hello");
		}
	}
}
