/*
 * Holds typed references to the views of a clear-storage bottom sheet layout. inflate builds the
 * view tree from the layout and passes its root to bind, which looks up each required child by id
 * in a fixed order. When every lookup succeeds, bind hands the views to the private constructor.
 * The first missing id stops the lookups and ends in a NullPointerException that names it. Because
 * every field is final and set once, a binding keeps pointing at the views found when bind ran.
 */
package com.ralronia.aegis.core.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralronia.aegis.R;

public final class ClearStorageBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind requires it to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView closeIcon;

  @NonNull
  public final AppCompatImageView deleteAllIcon;

  @NonNull
  public final AppCompatImageView deleteLast7Icon;

  @NonNull
  public final AppCompatImageView deleteLastMonthIcon;

  @NonNull
  public final LinearLayout statisticsLayout;

  @NonNull
  public final AppCompatTextView deleteAllVideosText;

  @NonNull
  public final AppCompatTextView deleteUnusedVideosText;

  @NonNull
  public final AppCompatTextView filesCountText;

  @NonNull
  public final AppCompatTextView lastMonthCountText;

  @NonNull
  public final AppCompatTextView lastSevenDaysText;

  @NonNull
  public final AppCompatTextView lastSevenDaysCountText;

  @NonNull
  public final AppCompatTextView savedFilesCountText;

  @NonNull
  public final AppCompatTextView savedVideoText;

  @NonNull
  public final AppCompatTextView subtitleText;

  @NonNull
  public final AppCompatTextView titleText;

  @NonNull
  public final AppCompatTextView totalSizeText;

  @NonNull
  public final AppCompatTextView usedSpaceText;

  @NonNull
  public final AppCompatTextView videoSize7Text;

  @NonNull
  public final AppCompatTextView videoSizeAllText;

  @NonNull
  public final AppCompatTextView videoSizeOneMonthText;

  /**
   * Private, so instances come only from bind, which passes a non-null value for every field.
   */
  private ClearStorageBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView closeIcon, @NonNull AppCompatImageView deleteAllIcon,
      @NonNull AppCompatImageView deleteLast7Icon, @NonNull AppCompatImageView deleteLastMonthIcon,
      @NonNull LinearLayout statisticsLayout, @NonNull AppCompatTextView deleteAllVideosText,
      @NonNull AppCompatTextView deleteUnusedVideosText,
      @NonNull AppCompatTextView filesCountText,
      @NonNull AppCompatTextView lastMonthCountText,
      @NonNull AppCompatTextView lastSevenDaysText,
      @NonNull AppCompatTextView lastSevenDaysCountText,
      @NonNull AppCompatTextView savedFilesCountText,
      @NonNull AppCompatTextView savedVideoText, @NonNull AppCompatTextView subtitleText,
      @NonNull AppCompatTextView titleText, @NonNull AppCompatTextView totalSizeText,
      @NonNull AppCompatTextView usedSpaceText, @NonNull AppCompatTextView videoSize7Text,
      @NonNull AppCompatTextView videoSizeAllText,
      @NonNull AppCompatTextView videoSizeOneMonthText) {
    this.rootView = rootView;
    this.closeIcon = closeIcon;
    this.deleteAllIcon = deleteAllIcon;
    this.deleteLast7Icon = deleteLast7Icon;
    this.deleteLastMonthIcon = deleteLastMonthIcon;
    this.statisticsLayout = statisticsLayout;
    this.deleteAllVideosText = deleteAllVideosText;
    this.deleteUnusedVideosText = deleteUnusedVideosText;
    this.filesCountText = filesCountText;
    this.lastMonthCountText = lastMonthCountText;
    this.lastSevenDaysText = lastSevenDaysText;
    this.lastSevenDaysCountText = lastSevenDaysCountText;
    this.savedFilesCountText = savedFilesCountText;
    this.savedVideoText = savedVideoText;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.totalSizeText = totalSizeText;
    this.usedSpaceText = usedSpaceText;
    this.videoSize7Text = videoSize7Text;
    this.videoSizeAllText = videoSizeAllText;
    this.videoSizeOneMonthText = videoSizeOneMonthText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ClearStorageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToParent false so the call returns the layout root itself;
    // parent, when given, still supplies layout params. Attaching is then done by hand, so
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.vdo_fragment_bottomsheet_clear_storage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ClearStorageBinding bind(@NonNull View rootView) {
    // Keeps the id of the lookup in progress so the error code after the block can report which
    // view was missing.
    int id;
    // Every break jumps past the return to the error reporting below; only a complete set of views
    // reaches the constructor.
    missingId: {
      id = R.id.ic_close;
      // findChildViewById searches the views under rootView and returns null when none has the id.
      AppCompatImageView closeIcon = ViewBindings.findChildViewById(rootView, id);
      if (closeIcon == null) {
        break missingId;
      }

      // Lookups run one at a time, so when several views are missing only the first in this order
      // is reported.
      id = R.id.ic_delete_all;
      AppCompatImageView deleteAllIcon = ViewBindings.findChildViewById(rootView, id);
      if (deleteAllIcon == null) {
        break missingId;
      }

      id = R.id.ic_delete_last_7;
      AppCompatImageView deleteLast7Icon = ViewBindings.findChildViewById(rootView, id);
      if (deleteLast7Icon == null) {
        break missingId;
      }

      id = R.id.ic_delete_last_one_month;
      AppCompatImageView deleteLastMonthIcon = ViewBindings.findChildViewById(rootView, id);
      if (deleteLastMonthIcon == null) {
        break missingId;
      }

      id = R.id.ll_statistics;
      // A view of another class at this id fails with ClassCastException here, not with the
      // missing-view error.
      LinearLayout statisticsLayout = ViewBindings.findChildViewById(rootView, id);
      if (statisticsLayout == null) {
        break missingId;
      }

      id = R.id.tv_delete_all_videos;
      AppCompatTextView deleteAllVideosText = ViewBindings.findChildViewById(rootView, id);
      if (deleteAllVideosText == null) {
        break missingId;
      }

      id = R.id.tvDeleteUnusedVideoInAMonth;
      AppCompatTextView deleteUnusedVideosText = ViewBindings.findChildViewById(rootView, id);
      if (deleteUnusedVideosText == null) {
        break missingId;
      }

      id = R.id.tv_files_count;
      AppCompatTextView filesCountText = ViewBindings.findChildViewById(rootView, id);
      if (filesCountText == null) {
        break missingId;
      }

      id = R.id.tv_last_month_count;
      AppCompatTextView lastMonthCountText = ViewBindings.findChildViewById(rootView, id);
      if (lastMonthCountText == null) {
        break missingId;
      }

      id = R.id.tv_last_seven_days;
      AppCompatTextView lastSevenDaysText = ViewBindings.findChildViewById(rootView, id);
      if (lastSevenDaysText == null) {
        break missingId;
      }

      id = R.id.tv_last_seven_days_count;
      AppCompatTextView lastSevenDaysCountText = ViewBindings.findChildViewById(rootView, id);
      if (lastSevenDaysCountText == null) {
        break missingId;
      }

      id = R.id.tv_saved_files_count;
      AppCompatTextView savedFilesCountText = ViewBindings.findChildViewById(rootView, id);
      if (savedFilesCountText == null) {
        break missingId;
      }

      id = R.id.tvSavedVideo;
      AppCompatTextView savedVideoText = ViewBindings.findChildViewById(rootView, id);
      if (savedVideoText == null) {
        break missingId;
      }

      id = R.id.tv_subtitle;
      AppCompatTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.tv_title;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.tv_total_size;
      AppCompatTextView totalSizeText = ViewBindings.findChildViewById(rootView, id);
      if (totalSizeText == null) {
        break missingId;
      }

      id = R.id.tvUsedSpace;
      AppCompatTextView usedSpaceText = ViewBindings.findChildViewById(rootView, id);
      if (usedSpaceText == null) {
        break missingId;
      }

      id = R.id.tv_video_size_7;
      AppCompatTextView videoSize7Text = ViewBindings.findChildViewById(rootView, id);
      if (videoSize7Text == null) {
        break missingId;
      }

      id = R.id.tv_video_size_all;
      AppCompatTextView videoSizeAllText = ViewBindings.findChildViewById(rootView, id);
      if (videoSizeAllText == null) {
        break missingId;
      }

      id = R.id.tv_video_size_one_month;
      AppCompatTextView videoSizeOneMonthText = ViewBindings.findChildViewById(rootView, id);
      if (videoSizeOneMonthText == null) {
        break missingId;
      }

      // rootView must itself be a LinearLayout; any other root fails this cast with
      // ClassCastException.
      return new ClearStorageBinding((LinearLayout) rootView, closeIcon, deleteAllIcon,
          deleteLast7Icon, deleteLastMonthIcon, statisticsLayout, deleteAllVideosText,
          deleteUnusedVideosText, filesCountText, lastMonthCountText, lastSevenDaysText,
          lastSevenDaysCountText, savedFilesCountText, savedVideoText, subtitleText, titleText,
          totalSizeText, usedSpaceText, videoSize7Text, videoSizeAllText, videoSizeOneMonthText);
    }
    // getResourceName gives the full package:type/entry name, so a missing tv_title reports a
    // message ending in :id/tv_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
