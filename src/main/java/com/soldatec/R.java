package com.soldatec;

public final class R {
  private R() {}
}
