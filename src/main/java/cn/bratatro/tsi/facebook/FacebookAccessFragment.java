/*
 * Holds the sign-in button for the Facebook tab. A tap asks the SDK to open the active session
 * with a login screen allowed, and statusCallback reacts to the session's state changes.
 * statusCallback and onActivityCreated both use hideAccessContainer, which reaches into the
 * hosting activity's layout rather than this fragment's own view.
 */
package cn.bratatro.tsi.facebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.bratatro.tsi.ShowPhotoActivity;
import cn.bratatro.tsi.common.TSIApp;

import com.alvetro.pixelverse.R;
import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Sign-in page of the Facebook tab. ShowPhotoActivity adds it into its access container while no
 * token is held. Once the session is open the token is stored, the container is hidden so the
 * photo list shows, and the first Facebook load starts.
 */
public class FacebookAccessFragment extends Fragment {
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
		public void call(Session session, SessionState state,
				Exception exception) {
			// The callback can run for states other than open, such as a cancelled login. Only an
			// opened session acts, so in those cases the button stays shown. The cast below
			// requires the host activity to be a ShowPhotoActivity.
			if (session.isOpened()) {
				TSIApp.setFacebookAccessToken(session.getAccessToken());
				hideAccessContainer();
				((ShowPhotoActivity) getActivity())
						.startInitFacebookPhotoData();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.facebook_access_fragment,
				container, false);
		Button authButton = (Button) view.findViewById(R.id.authButton);
		authButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passing true lets the SDK show its login screen when a session cannot be opened
				// without the user.
				Session.openActiveSession(getActivity(), true, statusCallback);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fragment manager restores this fragment into a recreated activity even after
		// sign-in, so the new container is hidden again while a token is held.
		if (TSIApp.getFacebookAccessToken() != null) {
			hideAccessContainer();
		}
	}

	private void hideAccessContainer() {
		// The container belongs to the activity's layout, so it is looked up through
		// getActivity(). The activity must be attached when this runs.
		getActivity().findViewById(R.id.show_photo_facebook_access_container_ll)
				.setVisibility(View.GONE);
	}
}
