package com.zennorix;

public final class R {
  private R() {}
}
