package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's ServiceWorkerController, which Robolectric's WebView lacks:
 * it takes the client that Capacitor sets, and there are no service workers to hand it.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        // Returns null, whereas the platform returns a settings object.
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) {
      }
    };
  }
}
