/*
 * Robolectric shadow that answers CredentialManager's create and get calls itself from a static
 * list of passkeys, delivering each result or error through the given executor. Unlike the
 * platform class, it shows no system UI and ignores the context and the cancellation signal. On
 * get, it reads only the first credential option.
 */
package stubs;

import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Stand-in for a passkey provider (a sign-in service) behind Android's CredentialManager, which
 * androidx.credentials calls from API 34 up. It makes a passkey for each registration, keeps it
 * for the request's rp and user, and signs in with the ones it holds for an rp. No cryptography:
 * the responses carry ids and client data, not attestations or signatures.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
  private static final String PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL";
  private static final String NOT_ALLOWED =
      "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_ALLOWED_ERROR";

  /** The user dismisses the next requests; only a test sets it. */
  public static boolean dismissed;

  /** Each passkey made: its id, rp id and user handle. */
  private static final List<String[]> passkeys = new ArrayList<>();

  /** Forgets every passkey and takes the user back; the tests call it before each. */
  public static void reset() {
    dismissed = false;
    passkeys.clear();
  }

  @Implementation
  protected void createCredential(Context context, CreateCredentialRequest request, CancellationSignal cancel,
      Executor executor, OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) {
    if (dismissed) {
      executor.execute(() -> callback.onError(
          new CreateCredentialException(CreateCredentialException.TYPE_USER_CANCELED, "Dismissed")));
      return;
    }
    try {
      JSONObject options = new JSONObject(request.getCredentialData().getString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON"));
      String id = encode(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
      passkeys.add(new String[] {id, options.getJSONObject("rp").getString("id"), options.getJSONObject("user").getString("id")});
      JSONObject response = new JSONObject()
          .put("clientDataJSON", clientData("webauthn.create", options))
          .put("transports", new JSONArray().put("internal"));
      Bundle data = new Bundle();
      data.putString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON", credential(id, response).toString());
      executor.execute(() -> callback.onResult(new CreateCredentialResponse(data)));
    } catch (JSONException e) {
      executor.execute(() -> callback.onError(
          new CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, e.getMessage())));
    }
  }

  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancel,
      Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    if (dismissed) {
      executor.execute(() -> callback.onError(
          new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "Dismissed")));
      return;
    }
    try {
      JSONObject options = new JSONObject(request.getCredentialOptions().get(0).getCredentialRetrievalData()
          .getString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON"));
      // Unlike a provider that parses each entry, matching is a text search for the quoted id
      // inside the allowCredentials JSON.
      String allowed = options.optJSONArray("allowCredentials") == null ? "[]" : options.getJSONArray("allowCredentials").toString();
      for (String[] passkey : passkeys) {
        if (passkey[1].equals(options.optString("rpId")) && (allowed.equals("[]") || allowed.contains('"' + passkey[0] + '"'))) {
          JSONObject response = new JSONObject()
              .put("clientDataJSON", clientData("webauthn.get", options))
              .put("userHandle", passkey[2]);
          Bundle data = new Bundle();
          data.putString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON", credential(passkey[0], response).toString());
          executor.execute(() -> callback.onResult(new GetCredentialResponse(new Credential(PUBLIC_KEY, data))));
          return;
        }
      }
      executor.execute(() -> callback.onError(new GetCredentialException(NOT_ALLOWED, "No passkey for this rp")));
    } catch (JSONException e) {
      executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, e.getMessage())));
    }
  }

  private static JSONObject credential(String id, JSONObject response) throws JSONException {
    return new JSONObject().put("id", id).put("rawId", id).put("type", "public-key").put("response", response)
        .put("authenticatorAttachment", "platform").put("clientExtensionResults", new JSONObject());
  }

  private static String clientData(String type, JSONObject options) throws JSONException {
    String json = new JSONObject().put("type", type).put("challenge", options.getString("challenge")).toString();
    return encode(json.getBytes(StandardCharsets.UTF_8));
  }

  private static String encode(byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }
}
