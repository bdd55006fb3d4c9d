package android.com.elredor.service.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elredor.core.R;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;

import org.json.JSONArray;

/**
 * The friend picker that showFriendPicker starts: lists the friends of the logged-in user of the
 * active session and finishes with the picked ones as {"data":[...]} under "friend_picker_result",
 * which handleContent hands to native code. Back finishes it with RESULT_CANCELED.
 */
public class PickerActivity extends Activity
{
	/**
	 * Only declared here; nothing in this class reads it.
	 */
	public static final Uri FRIEND_PICKER = Uri.parse("picker://friend");

	private List<GraphUser> friends = null;
	private ListView friendsView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picker);
		this.friendsView = (ListView) findViewById(R.id.picker_friends);

		findViewById(R.id.picker_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// Done before the friends have arrived picks nobody.
				JSONArray picked = new JSONArray();
				SparseBooleanArray checked = friendsView.getCheckedItemPositions();
				for (int i = 0; i < checked.size(); i++)
				{
					if (checked.valueAt(i))
					{
						// A checked position is an index into friends, because the names were
						// listed in the order of users.
						picked.put(friends.get(checked.keyAt(i)).getInnerJSONObject());
					}
				}
				// For example, two picked friends give {"data":[{...},{...}]}, and none gives
				// {"data":[]}.
				finishWithResult(RESULT_OK, "{\"data\":" + picked + "}");
			}
		});

		Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
			@Override
			public void onCompleted(List<GraphUser> users, Response response)
			{
				if (response.getError() != null)
				{
					// handleContent hands the error to native code in place of the cancel answer.
					finishWithResult(RESULT_CANCELED, FacebookUtils.fromFacebookRequestErrorToJSON(response.getError()));
				}
				else
				{
					friends = users;
					// Positions in the list match indexes in users, so the Done handler can map a
					// checked row back to its user.
					String[] names = new String[users.size()];
					for (int i = 0; i < names.length; i++)
					{
						names[i] = users.get(i).getName();
					}
					friendsView.setAdapter(new ArrayAdapter<String>(PickerActivity.this, android.R.layout.simple_list_item_multiple_choice, names));
				}
			}
		}).executeAsync();
	}

	private void finishWithResult(int resultCode, String resultJSON)
	{
		Intent data = new Intent();
		// The receiver reads the result under this key for both OK and cancel.
		data.putExtra("friend_picker_result", resultJSON);
		setResult(resultCode, data);
		finish();
	}
}
