package com.google.protobuf;

/**
 * The type of S3Client's unused public field extension.
 */
public final class l {
  public static final class f {
  }
}
