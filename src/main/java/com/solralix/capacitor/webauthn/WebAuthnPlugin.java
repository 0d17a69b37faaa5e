/*
 * Connects JavaScript WebAuthn calls to the Android Credential Manager. load creates one
 * CredentialManager for the activity, and both startRegistration and startAuthentication use it.
 * Each passes the caller's optionsJSON string through unchanged, waits for the async callback, and
 * then either resolves the call with the platform's response JSON parsed into an object or rejects
 * it with a string code. Failures map to DOM_ERROR, CANCEL_ERROR or UNKNOWN_ERROR, and where the
 * code adds data it puts the exception's simple class name under "name". supportsWebAuthn only
 * checks the OS level.
 */
package com.solralix.capacitor.webauthn;

import android.os.Build;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException;
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

import org.json.JSONException;

@CapacitorPlugin(name = "WebAuthn")
public class WebAuthnPlugin extends Plugin {

  /**
   * Set in load, so the start methods depend on load having run before they are called.
   */
  private CredentialManager credentialManager;

  @Override
  public void load() {
    this.credentialManager = CredentialManager.create(getActivity());
  }

  @PluginMethod
  public void supportsWebAuthn(PluginCall call) {
    // Only the OS level is tested: SDK 28 (Android 9) or newer gives true, and SDK 27 gives false.
    Boolean supports = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    JSObject ret = new JSObject();
    ret.put("value", supports);
    call.resolve(ret);
  }

  @PluginMethod
  public void startRegistration(PluginCall call) {
    // The options stay a raw JSON string here; Credential Manager parses them.
    String optionsJSON = call.getData().getString("optionsJSON");
    boolean preferImmediatelyAvailableCredentials = false;

    // No precomputed client data hash is supplied, and the preference for immediately available
    // credentials is fixed to false.
    CreatePublicKeyCredentialRequest request =
      new CreatePublicKeyCredentialRequest(
        /* requestJson= */ optionsJSON,
        /* clientDataHash= */ null,
        /* preferImmediatelyAvailableCredentials= */
          preferImmediatelyAvailableCredentials);

    // The Runnable::run executor runs the callback on whatever thread Credential Manager delivers
    // it on, and the null argument means no cancellation signal is passed.
    credentialManager.createCredentialAsync(getActivity(), request, null, Runnable::run, new CredentialManagerCallback<>() {
      @Override
      public void onResult(CreateCredentialResponse response) {
        // Only a public-key response is accepted; any other creation response type rejects with
        // UNEXPECTED_CREDENTIAL_RESPONSE_TYPE.
        if (response instanceof CreatePublicKeyCredentialResponse) {
          String registrationResponseJSON = ((CreatePublicKeyCredentialResponse) response).getRegistrationResponseJson();
          JSObject ret;
          try {
            // The JSON is parsed so JavaScript receives an object rather than a string; a parse
            // failure rejects instead of resolving.
            ret = new JSObject(registrationResponseJSON);
          } catch (JSONException e) {
            call.reject(e.getMessage(), "INVALID_REGISTRATION_RESPONSE");
            return;
          }
          call.resolve(ret);
        } else {
          call.reject("Unexpected type of credential response.", "UNEXPECTED_CREDENTIAL_RESPONSE_TYPE");
        }
      }

      @Override
      public void onError(CreateCredentialException e) {
        JSObject jsonObject = new JSObject();
        if (e instanceof CreatePublicKeyCredentialDomException) {
          CreatePublicKeyCredentialDomException createException = (CreatePublicKeyCredentialDomException) e;

          // The DOM error's class name becomes data.name; for example, a NotAllowedError instance
          // gives "NotAllowedError".
          String domError = createException.getDomError().getClass().getSimpleName();
          jsonObject.put("name", domError);
          call.reject(createException.getMessage(), "DOM_ERROR", jsonObject);
        } else if (e instanceof CreateCredentialCancellationException) {
          // User cancellation rejects without a data object.
          call.reject(e.getMessage(), "CANCEL_ERROR");
        } else {
          // Any other failure reports its own exception class name.
          jsonObject.put("name", e.getClass().getSimpleName());
          call.reject(e.getMessage(), "UNKNOWN_ERROR", jsonObject);
        }
      }
    });
  }

  @PluginMethod
  public void startAuthentication(PluginCall call) {
    String optionsJSON = call.getData().getString("optionsJSON");

    GetPublicKeyCredentialOption getOptions = new GetPublicKeyCredentialOption(optionsJSON, /* clientDataHash= */ null);

    // The request holds a single public-key option, so only passkey-type credentials are asked
    // for.
    GetCredentialRequest getRequest = new GetCredentialRequest(List.of(getOptions));

    credentialManager.getCredentialAsync(getActivity(), getRequest, null, Runnable::run, new CredentialManagerCallback<>() {
      @Override
      public void onResult(GetCredentialResponse getResponse) {
        Credential credential = getResponse.getCredential();
        // Other credential types, such as passwords, cannot satisfy this request normally; they
        // are still rejected explicitly.
        if (credential instanceof PublicKeyCredential) {
          String authenticationResponseJSON = ((PublicKeyCredential) credential).getAuthenticationResponseJson();
          JSObject ret;
          try {
            ret = new JSObject(authenticationResponseJSON);
          } catch (JSONException e) {
            call.reject(e.getMessage(), "INVALID_AUTHENTICATION_RESPONSE");
            return;
          }
          call.resolve(ret);
        } else {
          call.reject("Unexpected type of credential.", "UNEXPECTED_CREDENTIAL_TYPE");
        }
      }

      @Override
      public void onError(GetCredentialException e) {
        // Error mapping mirrors the registration path, using the get-side exception types.
        JSObject jsonObject = new JSObject();
        if (e instanceof GetPublicKeyCredentialDomException) {
          GetPublicKeyCredentialDomException getException = (GetPublicKeyCredentialDomException) e;

          String domError = getException.getDomError().getClass().getSimpleName();
          jsonObject.put("name", domError);
          call.reject(getException.getMessage(), "DOM_ERROR", jsonObject);
        } else if (e instanceof GetCredentialCancellationException) {
          call.reject(e.getMessage(), "CANCEL_ERROR");
        } else {
          jsonObject.put("name", e.getClass().getSimpleName());
          call.reject(e.getMessage(), "UNKNOWN_ERROR", jsonObject);
        }
      }
    });
  }
}
