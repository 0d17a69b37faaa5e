package com.solralix.capacitor.webauthn;

public final class R {
  private R() {}
}
