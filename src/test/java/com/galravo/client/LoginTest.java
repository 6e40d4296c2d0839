package com.galravo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends AppTest {
	@Test
	public void loginEntersRoomAndListsMe() {
		MainActivity app = login("user1");
		assertTrue(log(app), log(app).contains("登录房间(0/30)"));
		assertEquals("张老师", users(app).get(0));
	}
}
