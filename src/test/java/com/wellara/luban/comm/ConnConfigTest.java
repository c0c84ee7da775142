/*
 * Checks that Gson maps the server's connection config JSON onto ConnConfigResponse, whose field
 * names differ from the wire keys. It also pins how the ConnSocketAddress types judge validity,
 * compare for equality and print themselves.
 */
package com.wellara.luban.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.wellara.luban.comm.adapter.network.ConnConfigResponse;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddressV4;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddressV6;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnConfigTest {

    @Test
    public void parsesServerConfigUnderItsWireNames() {
        // The wire keys are renamed on parsing: uaconnect_timeout lands in connect_timeout,
        // ua_login_timeout in login_timeout, and sa_backup_readtimeout in backup_read_timeout.
        // Renaming either side breaks the mapping.
        ConnConfigResponse r = new Gson().fromJson("{\"dm_error\":0,\"uaconnect_timeout\":5,\"ua_login_timeout\":7,"
                + "\"sa_backup_readtimeout\":9,\"single_ips\":[\"127.0.0.1:8000\"],"
                + "\"link_ipv6s\":[{\"ipv6\":\"::1\",\"port\":\"8001\"}],\"single_backup_uri\":[\"http://127.0.0.1/b\"]}",
                ConnConfigResponse.class);
        assertEquals(5, r.connect_timeout);
        assertEquals(7, r.login_timeout);
        assertEquals(9, r.backup_read_timeout);
        assertEquals("127.0.0.1:8000", r.single_ips.get(0));
        // The IPv6 entry's port stays the string "8001" as sent; it is not converted to a number.
        assertEquals("8001", r.link_ipv6s.get(0).port);
        assertEquals("http://127.0.0.1/b", r.single_backup_uri[0]);
    }

    @Test
    public void addressValidityAndEqualityRules() {
        // Both the shared empty address and null count as invalid.
        assertFalse(ConnSocketAddress.isValidAddress(ConnSocketAddress.emptyAddress));
        assertFalse(ConnSocketAddress.isValidAddress(null));
        assertTrue(ConnSocketAddress.isValidAddress(new ConnSocketAddressV6("::1", 443, 0)));
        // Equality ignores the third constructor argument, here 1 against 2.
        assertEquals(new ConnSocketAddressV4("127.0.0.1", 80, 1), new ConnSocketAddressV4("127.0.0.1", 80, 2));
        // Equal host and port are not enough: a plain ConnSocketAddress never equals a V4 one.
        assertNotEquals(new ConnSocketAddress("127.0.0.1", 80), new ConnSocketAddressV4("127.0.0.1", 80, 0));
        // The IPv6 host is bracketed, then followed by the port and the third value.
        assertEquals("[::1]:443:0", new ConnSocketAddressV6("::1", 443, 0).toString());
    }
}
