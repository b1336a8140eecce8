package mobi.normerio.lib.phone;

/**
 * A user of the voice service. fullId is the wire form, "countryCode:phoneNumber"; ArcVoice's
 * users have "baseName/member" as their phone number.
 */
public final class UserId {
  public final String fullId;
  public final String countryCode;
  public final String phoneNumber;

  public UserId(String countryCode, String phoneNumber) {
    this.countryCode = countryCode;
    this.phoneNumber = phoneNumber;
    this.fullId = countryCode + ":" + phoneNumber;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof UserId && fullId.equals(((UserId) other).fullId);
  }

  @Override
  public int hashCode() {
    return fullId.hashCode();
  }

  @Override
  public String toString() {
    return fullId;
  }
}
