/*
 * Holds typed references to the views of an expanded cast controller layout, including a
 * CastSeekBar from the Google Cast framework. Both inflate overloads build the tree and pass its
 * root to bind. bind looks up each required child by id in a fixed order, builds the binding only
 * when all are found, and otherwise throws a NullPointerException naming the first missing id. The
 * root must be a ConstraintLayout.
 */
package com.ralronia.aegis.core.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.cast.framework.media.widget.CastSeekBar;
import com.ralronia.aegis.R;

public final class ExpandedControllerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageButton backwardButton;

  @NonNull
  public final AppCompatImageButton captionSearchButton;

  @NonNull
  public final AppCompatImageButton captionsButton;

  @NonNull
  public final AppCompatImageButton chaptersButton;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final LinearLayoutCompat titleLayout;

  @NonNull
  public final CastSeekBar seekBar;

  @NonNull
  public final AppCompatTextView deviceNameText;

  @NonNull
  public final AppCompatTextView seekTimeText;

  @NonNull
  public final AppCompatTextView subtitleText;

  @NonNull
  public final AppCompatTextView titleText;

  @NonNull
  public final AppCompatTextView totalTimeText;

  @NonNull
  public final AppCompatTextView speedText;

  @NonNull
  public final AppCompatImageButton forwardButton;

  @NonNull
  public final AppCompatImageButton muteButton;

  @NonNull
  public final AppCompatImageButton playPauseButton;

  @NonNull
  public final AppCompatImageView thumbnailView;

  /**
   * The parameters are not in field declaration order; bind passes arguments in this order, so a
   * change here must match the call in bind.
   */
  private ExpandedControllerBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageButton backwardButton,
      @NonNull AppCompatImageButton captionSearchButton,
      @NonNull AppCompatImageButton captionsButton, @NonNull AppCompatImageButton chaptersButton,
      @NonNull AppCompatImageButton forwardButton, @NonNull AppCompatImageButton muteButton,
      @NonNull AppCompatImageButton playPauseButton, @NonNull AppCompatImageView thumbnailView,
      @NonNull LinearLayout buttonLayout, @NonNull LinearLayoutCompat titleLayout,
      @NonNull CastSeekBar seekBar, @NonNull AppCompatTextView deviceNameText,
      @NonNull AppCompatTextView seekTimeText, @NonNull AppCompatTextView subtitleText,
      @NonNull AppCompatTextView titleText, @NonNull AppCompatTextView totalTimeText,
      @NonNull AppCompatTextView speedText) {
    this.rootView = rootView;
    this.backwardButton = backwardButton;
    this.captionSearchButton = captionSearchButton;
    this.captionsButton = captionsButton;
    this.chaptersButton = chaptersButton;
    this.forwardButton = forwardButton;
    this.muteButton = muteButton;
    this.playPauseButton = playPauseButton;
    this.thumbnailView = thumbnailView;
    this.buttonLayout = buttonLayout;
    this.titleLayout = titleLayout;
    this.seekBar = seekBar;
    this.deviceNameText = deviceNameText;
    this.seekTimeText = seekTimeText;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.totalTimeText = totalTimeText;
    this.speedText = speedText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExpandedControllerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root's layout_ attributes get no LayoutParams, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExpandedControllerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the layout root is returned; it is added to parent by hand
    // afterwards, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.vdo_custom_expended_ui_controller, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExpandedControllerBinding bind(@NonNull View rootView) {
    // Holds the id being looked up so the code after the labeled block can name the failed one.
    int id;
    // A break skips the return and falls through to the error; only when every lookup succeeds
    // does the method return normally.
    missingId: {
      id = R.id.ivBackWard;
      // Returns null when no view under rootView has this id; a view of the wrong class fails with
      // ClassCastException instead.
      AppCompatImageButton backwardButton = ViewBindings.findChildViewById(rootView, id);
      if (backwardButton == null) {
        break missingId;
      }

      id = R.id.iv_caption_search;
      AppCompatImageButton captionSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (captionSearchButton == null) {
        break missingId;
      }

      id = R.id.iv_captions;
      AppCompatImageButton captionsButton = ViewBindings.findChildViewById(rootView, id);
      if (captionsButton == null) {
        break missingId;
      }

      id = R.id.iv_chapters;
      AppCompatImageButton chaptersButton = ViewBindings.findChildViewById(rootView, id);
      if (chaptersButton == null) {
        break missingId;
      }

      id = R.id.ivForward;
      AppCompatImageButton forwardButton = ViewBindings.findChildViewById(rootView, id);
      if (forwardButton == null) {
        break missingId;
      }

      id = R.id.iv_mute_unmute;
      AppCompatImageButton muteButton = ViewBindings.findChildViewById(rootView, id);
      if (muteButton == null) {
        break missingId;
      }

      id = R.id.iv_play_pause;
      AppCompatImageButton playPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (playPauseButton == null) {
        break missingId;
      }

      id = R.id.iv_thumbnail;
      AppCompatImageView thumbnailView = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailView == null) {
        break missingId;
      }

      id = R.id.ll_button;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.llTitle;
      LinearLayoutCompat titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      id = R.id.seek_bar;
      // Declared as CastSeekBar, so the view at seek_bar must be that class or a subclass.
      CastSeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.tvDeviceName;
      AppCompatTextView deviceNameText = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameText == null) {
        break missingId;
      }

      id = R.id.tvSeekTime;
      AppCompatTextView seekTimeText = ViewBindings.findChildViewById(rootView, id);
      if (seekTimeText == null) {
        break missingId;
      }

      id = R.id.tv_sub_title;
      AppCompatTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.tv_title;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.tvTotalTime;
      AppCompatTextView totalTimeText = ViewBindings.findChildViewById(rootView, id);
      if (totalTimeText == null) {
        break missingId;
      }

      id = R.id.vdo_speed;
      AppCompatTextView speedText = ViewBindings.findChildViewById(rootView, id);
      if (speedText == null) {
        break missingId;
      }

      // The cast fails with ClassCastException when the root is not a ConstraintLayout.
      return new ExpandedControllerBinding((ConstraintLayout) rootView, backwardButton,
          captionSearchButton, captionsButton, chaptersButton, forwardButton, muteButton,
          playPauseButton, thumbnailView, buttonLayout, titleLayout, seekBar, deviceNameText,
          seekTimeText, subtitleText, titleText, totalTimeText, speedText);
    }
    // getResourceName gives the package:type/entry form, so a missing vdo_speed is reported with a
    // name ending in :id/vdo_speed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
