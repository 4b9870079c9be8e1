package com.renvivex.swstclient.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvivex.swstclient.model.user.http.login.LoginResponseInfo;
import com.renvivex.swstclient.model.user.http.login.LoginUserInfo;

import org.junit.Test;

public class JsonUtilsTest {

    @Test
    public void fillsNestedBeans() {
        LoginResponseInfo info = JsonUtils.fromJson("{\"statusCode\":0,\"extra\":1,\"data\":{\"token\":\"t1\","
                + "\"user\":{\"uid\":\"100001\",\"phone\":null,\"username\":\"s01\",\"nickName\":\"Ann\","
                + "\"roleId\":2,\"studentCode\":true}}}", LoginResponseInfo.class);

        assertEquals(0, info.getStatusCode());
        assertEquals("t1", info.getData().getToken());
        LoginUserInfo user = info.getData().getUser();
        assertEquals("100001", user.getUid());
        assertNull(user.getPhone());
        assertEquals("Ann", user.getNickName());
        assertEquals(2, user.getRoleId());
        assertTrue(user.isStudentCode());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsTextThatIsNotJson() {
        JsonUtils.fromJson("<html>", LoginResponseInfo.class);
    }
}
