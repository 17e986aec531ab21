package com.ralronia.rnbridge;

/** automatically generated resource class */
public final class R {
  private R() {}

  public static final class dimen {
    private dimen() {}

    public static int activity_horizontal_margin = 0x7f070051;
    public static int activity_vertical_margin = 0x7f070052;
    public static int vdo_media_button_height = 0x7f07039d;
    public static int vdo_media_button_width = 0x7f07039e;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_action_full_screen = 0x7f08014f;
    public static int ic_action_pause_light = 0x7f080150;
    public static int ic_action_play_light = 0x7f080151;
    public static int ic_action_return_from_full_screen = 0x7f080152;
    public static int ic_closed_caption_white_24dp = 0x7f080160;
    public static int ic_closed_caption_white_36dp = 0x7f080161;
    public static int ic_error_white_36dp = 0x7f080164;
    public static int ic_error_white_48dp = 0x7f080165;
    public static int ic_forward_10_white_24dp = 0x7f080166;
    public static int ic_fullscreen_exit_white_24dp = 0x7f080167;
    public static int ic_fullscreen_exit_white_36dp = 0x7f080168;
    public static int ic_fullscreen_white_24dp = 0x7f080169;
    public static int ic_fullscreen_white_36dp = 0x7f08016a;
    public static int ic_high_quality_white_24dp = 0x7f08018b;
    public static int ic_movie_black_24dp = 0x7f080196;
    public static int ic_pause_white_24dp = 0x7f08021e;
    public static int ic_pause_white_48dp = 0x7f08021f;
    public static int ic_play_arrow_white_24dp = 0x7f080220;
    public static int ic_play_arrow_white_48dp = 0x7f080221;
    public static int ic_replay_10_white_24dp = 0x7f080222;
    public static int ic_replay_white_48dp = 0x7f080223;
  }

  public static final class id {
    private id() {}

    public static int online_vdo_player_fragment = 0x7f0a0262;
    public static int vdo_captions = 0x7f0a0371;
    public static int vdo_control_panel = 0x7f0a0374;
    public static int vdo_controller_bg = 0x7f0a0375;
    public static int vdo_duration = 0x7f0a0376;
    public static int vdo_enter_fullscreen = 0x7f0a0377;
    public static int vdo_error = 0x7f0a0378;
    public static int vdo_error_text = 0x7f0a0379;
    public static int vdo_exit_fullscreen = 0x7f0a037a;
    public static int vdo_ffwd = 0x7f0a037b;
    public static int vdo_loader = 0x7f0a037c;
    public static int vdo_pause = 0x7f0a037d;
    public static int vdo_play = 0x7f0a037e;
    public static int vdo_position = 0x7f0a0382;
    public static int vdo_quality = 0x7f0a0383;
    public static int vdo_rewind = 0x7f0a0384;
    public static int vdo_seekbar = 0x7f0a0387;
    public static int vdo_speed = 0x7f0a0388;
  }

  public static final class layout {
    private layout() {}

    public static int activity_vdo_player = 0x7f0d001c;
    public static int vdo_control_view = 0x7f0d00bb;
  }

  public static final class style {
    private style() {}

    public static int VdoMediaButton = 0x7f140371;
  }
}
