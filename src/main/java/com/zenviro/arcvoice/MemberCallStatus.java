/*
 * Immutable pair of a member's name and UserState, both set once in the constructor; toString
 * gives name=STATE, for example name=SPEAKING.
 */
package com.zenviro.arcvoice;

/**
 * One member of the session as onCallStatusUpdate reports it.
 */
public class MemberCallStatus {
    private final String name;
    private final UserState state;

    public MemberCallStatus(String name, UserState state) {
        this.name = name;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public UserState getState() {
        return state;
    }

    @Override
    public String toString() {
        return name + "=" + state;
    }
}
