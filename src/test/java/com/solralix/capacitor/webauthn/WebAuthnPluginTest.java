/*
 * Exercises the WebAuthn plugin end to end. Each test sends WebAuthn options as a JSON string
 * through Host.call into the bridge, the plugin hands them to Android's CredentialManager, and
 * ShadowCredentialManager answers. ShadowCredentialManager keeps its passkeys and its dismissed
 * flag in static fields, so launch clears them before building a fresh MainActivity. The main test
 * depends on call order: the credential id returned by startRegistration is passed back in
 * startAuthentication's allowCredentials.
 */
package com.solralix.capacitor.webauthn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.solralix.mobileapp.Host;
import com.solralix.mobileapp.MainActivity;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ShadowCredentialManager;

/** Passkeys, through Android's Credential Manager and the provider stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class WebAuthnPluginTest {
  private MainActivity activity;

  @Before
  public void launch() {
    // Clears the passkeys and the dismissed flag held in ShadowCredentialManager's static fields,
    // so each test starts with no passkey and with requests not dismissed.
    ShadowCredentialManager.reset();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void supportsWebAuthn() throws Exception {
    JSObject reply = Host.call(activity, "WebAuthn", "supportsWebAuthn", new JSObject());
    // The bridge reply wraps the plugin's result under data; value is the boolean the plugin
    // resolved with.
    assertTrue(reply.getJSObject("data").getBool("value"));
  }

  @Test
  public void registersAPasskeyThenSignsInWithIt() throws Exception {
    // The options are WebAuthn creation JSON. passkeyCall turns them into a string under
    // optionsJSON, the form the plugin reads.
    JSObject registration = passkeyCall("startRegistration", new JSObject().put("challenge", "cmVnaXN0ZXI")
        .put("rp", new JSObject().put("id", "panel.example").put("name", "Panel"))
        .put("user", new JSObject().put("id", "dXNlci0x").put("name", "user").put("displayName", "User"))
        .put("pubKeyCredParams", new JSONArray().put(new JSObject().put("type", "public-key").put("alg", -7))));
    assertTrue(registration.getBool("success"));
    JSObject created = registration.getJSObject("data");
    assertEquals("public-key", created.getString("type"));
    // challenge(created) decodes the clientDataJSON the provider returned and reads its challenge,
    // so this checks that the registration challenge made the round trip unchanged.
    assertEquals("cmVnaXN0ZXI", challenge(created));

    // allowCredentials names only the id just registered. ShadowCredentialManager signs in with a
    // passkey only when its rp id equals rpId and, if the list is non-empty, when its id appears
    // in the list.
    JSObject authentication = passkeyCall("startAuthentication", new JSObject().put("challenge", "c2lnbi1pbg")
        .put("rpId", "panel.example")
        .put("allowCredentials", new JSONArray().put(new JSObject().put("type", "public-key").put("id", created.getString("id")))));
    JSObject signedIn = authentication.getJSObject("data");
    assertEquals(created.getString("id"), signedIn.getString("id"));
    assertEquals("c2lnbi1pbg", challenge(signedIn));
    // The userHandle returned is the user id given at registration, which shows the passkey was
    // stored against that user.
    assertEquals("dXNlci0x", signedIn.getJSObject("response").getString("userHandle"));
  }

  @Test
  public void signInWithoutAPasskeyForTheRpIsNotAllowed() throws Exception {
    // No passkey is registered in this test, so the provider finds none for the rp and answers
    // with its not-allowed error. The plugin must surface that as DOM_ERROR, with NotAllowedError
    // as the name in its data.
    JSObject error = passkeyCall("startAuthentication", new JSObject().put("challenge", "c2lnbi1pbg")
        .put("rpId", "panel.example")).getJSObject("error");
    assertEquals("DOM_ERROR", error.getString("code"));
    assertEquals("NotAllowedError", error.getJSObject("data").getString("name"));
  }

  @Test
  public void dismissedRequestsAreCancelled() throws Exception {
    // Set after launch's reset, so it holds for both calls in the loop below.
    ShadowCredentialManager.dismissed = true;
    // One object carries the registration fields (rp, user) and the sign-in field (rpId), so the
    // same JSON serves both methods.
    JSObject options = new JSObject().put("challenge", "Y2hhbGxlbmdl").put("rpId", "panel.example")
        .put("rp", new JSObject().put("id", "panel.example").put("name", "Panel"))
        .put("user", new JSObject().put("id", "dXNlci0x").put("name", "user").put("displayName", "User"));
    for (String method : new String[] {"startRegistration", "startAuthentication"}) {
      JSObject error = passkeyCall(method, options).getJSObject("error");
      // The method name is the assertion message, so a failure tells which of the two calls was
      // not reported as cancelled.
      assertEquals(method, "CANCEL_ERROR", error.getString("code"));
    }
  }

  private JSObject passkeyCall(String method, JSObject options) throws Exception {
    return Host.call(activity, "WebAuthn", method, new JSObject().put("optionsJSON", options.toString()));
  }

  private static String challenge(JSObject credential) throws Exception {
    // The provider encodes clientDataJSON as URL-safe Base64, so it is decoded with URL_SAFE
    // before being parsed as JSON.
    byte[] clientData = Base64.decode(credential.getJSObject("response").getString("clientDataJSON"), Base64.URL_SAFE);
    return new JSObject(new String(clientData, StandardCharsets.UTF_8)).getString("challenge");
  }
}
