// Stand-in for OnekeyShare's PlatformListFakeActivity (not served by any registry; see the class comment).
package cn.sharesdk.onekeyshare;

import android.view.View;

import java.util.List;

/**
 * Stand-in for OnekeyShare's PlatformListFakeActivity (not served by any registry): the share
 * list page. Only its share-button callback is used, see {@link OnekeyShare#show}.
 */
public class PlatformListFakeActivity {

    public interface OnShareButtonClickListener {
        /**
         * Called when sharing starts, before anything is shared.
         *
         * @param v              the share button pressed, null when there is none
         * @param checkPlatforms the platforms chosen (Platform objects); entries the listener
         *                       removes are not shared to
         */
        void onClick(View v, List<Object> checkPlatforms);
    }
}
