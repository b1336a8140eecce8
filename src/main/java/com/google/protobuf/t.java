package com.google.protobuf;

/**
 * The type of S3Client's unused public field extensionRegistry.
 */
public final class t {
}
