/*
 * Checks two main-menu entries. The header logo opens the introduction page in a WebView, and the
 * mail entry starts a send intent with a fixed subject and a body that ends with the introduction
 * URL.
 */
package com.syreria.app.photo_gate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * JUnit builds a new instance for each test, so every test starts with a freshly shown main
	 * menu.
	 */
	private final MainActivity main = PhoneHost.show(Robolectric.buildActivity(MainActivity.class));

	@Test
	public void headerLogoOpensTheIntroductionPage() {
		main.findViewById(R.id.imageViewMainHeader).performClick();
		LoadWebPageActivity page = PhoneHost.next(main, LoadWebPageActivity.class, 5);

		WebView web = page.findViewById(R.id.webViewPage);
		assertEquals(main.getString(R.string.WEB_APP_INTRODUCTION_URL), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void mailEntrySendsTheIntroductionToAFriend() {
		main.findViewById(R.id.linearLayoutEmail).performClick();

		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The rfc822 type asks for an email app to handle the send.
		assertEquals("message/rfc822", mail.getType());
		assertEquals(main.getString(R.string.MAIL_TEXT_TITLE), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is the message text, then a newline, then the same introduction URL that the
		// header logo opens.
		assertEquals(main.getString(R.string.MAIL_TEXT_MESSAGE) + "\n" + main.getString(R.string.WEB_APP_INTRODUCTION_URL),
				mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
