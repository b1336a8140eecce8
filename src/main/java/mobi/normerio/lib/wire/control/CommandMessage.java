/*
 * Carries a command code, target and argument string in the Envelope's Command field.
 */
package mobi.normerio.lib.wire.control;

import mobi.tikl.wire.control.ReceiptEvents;

public final class CommandMessage extends ControlMessage {
  private final int command;
  private final int target;
  private final String arg;

  public CommandMessage(int command, int target, String arg) {
    this.command = command;
    this.target = target;
    this.arg = arg;
  }

  @Override
  public void writeTo(ReceiptEvents.Envelope.Builder envelope) {
    // Each call replaces any command already in the envelope.
    envelope.setCommand(ReceiptEvents.Command.newBuilder().setCommand(command).setTarget(target).setArg(arg));
  }
}
