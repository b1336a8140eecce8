package mobi.normerio.lib.net;

/**
 * The server's public key for SecureTransport. Hidden in the code like SecureTransport's
 * algorithm names, so it stays empty here; the secure path is off (SocketClient.isSecure).
 */
final class ServerPublicKey {
  final byte[] encoded = {};
}
