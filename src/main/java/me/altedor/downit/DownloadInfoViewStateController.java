/*
 * Builds a download info panel from one of two layouts and fills its size, free-space and state
 * rows. updateState formats the download length and reads usable public storage. The nested
 * DownloadStates then turns FileSizeAnalyzer's verdict into a message resource and a text color,
 * recording the raw verdict for getStorageState. The constructor used decides which no-space
 * message the panel shows.
 */
package me.altedor.downit;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.altedor.tools.BytesTools;
import me.altedor.tools.StorageTools;

public final class DownloadInfoViewStateController {

  /**
   * TYPE_A is set by the constructor that inflates youtube_download_info, and TYPE_B by the one
   * that inflates download_info_dialog with a filename row.
   */
  private static final int TYPE_A = 0;
  private static final int TYPE_B = 1;

  private View reportVew;

  /**
   * Stays -1 until updateState runs; afterwards it holds whatever FileSizeAnalyzer.analyse
   * returned.
   */
  private int storageState = -1;
  private int type;

  public DownloadInfoViewStateController(ViewGroup wind) {
    reportVew =
        LayoutInflater.from(wind.getContext())
            .inflate(R.layout.youtube_download_info, wind, false);
    type = TYPE_A;
  }

  public DownloadInfoViewStateController(ViewGroup wind, String filename) {
    reportVew =
        LayoutInflater.from(wind.getContext()).inflate(R.layout.download_info_dialog, wind, false);
    setTextFor(this.reportVew, R.id.filename, R.string.name_text, filename);
    type = TYPE_B;
  }

  public int getStorageState() {
    return storageState;
  }

  public void updateState(long dateLength) {
    String length = BytesTools.format(dateLength);
    // When the formatted length starts with a minus sign, the unknown-size text is shown in its
    // place.
    if (length.startsWith("-")) {
      length = reportVew.getContext().getResources().getString(R.string.unknown_size);
    }
    setTextFor(reportVew, R.id.length, R.string.size_text, length);

    long available = StorageTools.usableSizeOfPublicStorage();
    setTextFor(reportVew, R.id.available, R.string.available_space_text, BytesTools.format(available));

    // analyseState also writes storageState as a side effect, so getStorageState only reports a
    // real verdict after this call.
    int status = DownloadStates.analyseState(this, dateLength, available);
    TextView tv = setTextFor(reportVew, R.id.state, R.string.state_text, status);
    coloringStateTf(tv, status);
  }

  private TextView setTextFor(View wind, int id, int name, String value) {
    TextView valueView = textValueOf(wind, id, name);
    valueView.setText(value);
    return valueView;
  }

  private TextView setTextFor(View wind, int id, int name, int value) {
    TextView valueView = textValueOf(wind, id, name);
    valueView.setText(value);
    return valueView;
  }

  /**
   * Each row id names a container holding a name TextView and a value TextView. This writes the
   * label and returns the value view for the caller to fill.
   */
  private TextView textValueOf(View wind, int id, int name) {
    TextView nameView = wind.findViewById(id).findViewById(R.id.name);
    nameView.setText(name);
    return wind.findViewById(id).findViewById(R.id.value);
  }

  private void coloringStateTf(TextView valueView, int state) {
    valueView.setTextColor(DownloadStates.buildDefaultStateColor(state));
  }

  public View getView() {
    return reportVew;
  }

  private static final class DownloadStates {

    public static int analyseState(DownloadInfoViewStateController ctrl, long size, long available) {
      final int state = FileSizeAnalyzer.analyse(size, available);
      ctrl.storageState = state;
      switch (state) {
        case StorageState.STORAGE_HAVE_NO_SPACE:
          // The no-space case is the only one that differs by constructor: the TYPE_A panel gets
          // no_more_space_error, the other gets youtube_no_more_space_error.
          if (ctrl.type == DownloadInfoViewStateController.TYPE_A) {
            return R.string.no_more_space_error;
          } else {
            return R.string.youtube_no_more_space_error;
          }
        case StorageState.STORAGE_LEAD_TO_LESS_SPACE:
          return R.string.no_more_space_warning;
        default:
          return R.string.more_space_available;
      }
    }

    /**
     * Maps each of the four resources analyseState can return to red, orange or green. Any other
     * value throws IllegalArgumentException, so it must only be fed analyseState results.
     */
    public static int buildDefaultStateColor(int code) {
      switch (code) {
        case R.string.no_more_space_error:
        case R.string.youtube_no_more_space_error:
          return Color.parseColor("#ff0000");
        case R.string.no_more_space_warning:
          return Color.parseColor("#ff9f1d");
        case R.string.more_space_available:
          return Color.parseColor("#067900");
        default:
          throw new IllegalArgumentException();
      }
    }
  }

}
