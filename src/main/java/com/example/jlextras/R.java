package com.example.jlextras;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int ufjl_message = 2131690769;

    public static int ufjl_title = 2131690770;
  }

  public static final class xml {
    private xml() {}

    public static int ufjl_file_paths = 2131886100;
  }
}
