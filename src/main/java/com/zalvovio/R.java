package com.zalvovio;

public final class R {
  private R() {}
}
