package mobi.normerio.lib.wire.control;

import java.util.ArrayList;
import java.util.List;

/**
 * Upload slots handed out by the server.
 */
public final class UploadResponses {
  public List<UploadResult> results = new ArrayList<UploadResult>();
  public boolean retry;

  public static final class UploadResult {
    /** Where the file downloads from once uploaded: its file id. */
    public String url;
    public String fileName;
    /** Where the file is PUT. */
    public String uploadUrl;
  }
}
