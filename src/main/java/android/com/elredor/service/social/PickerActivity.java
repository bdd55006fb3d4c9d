package android.com.elredor.service.social;

import android.app.Activity;
import android.net.Uri;

public class PickerActivity extends Activity
{
	public static final Uri FRIEND_PICKER = Uri.parse("picker://friend");
}
