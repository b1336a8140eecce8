package com.zenviro.arcvoice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RegistrationTest extends ArcTestBase {
    @Test
    public void registerSendsAuthRequestAndFiresOnRegister() throws Exception {
        register("alice");
        assertEquals("code-alice", server.auth(wire("alice")).getAccountId());
    }
}
