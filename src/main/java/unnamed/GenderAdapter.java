/*
 * Shows a list of strings as text rows, with the first item drawn in a grey hint colour and every
 * other item in black. Rows are recycled through GenderHolder, and each text view's tag is set to
 * the string it shows.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talmero.adnoteOTA.R;

import java.util.List;

public class GenderAdapter extends ArrayAdapter<String> {

	private String label = getClass().getSimpleName();
	public Activity activity;
	public int layoutId;
	private List<String> items;
	/**
	 * These colours are static, so they are shared by every instance, and changing them affects
	 * all adapters.
	 */
	public static int hintColor=Color.parseColor("#C4C4C4");
	public static int textColor=Color.parseColor("#000000");
	 String currentItem;

		
	public GenderAdapter(Activity activity, int layoutId, List<String> items) {
		super(activity, layoutId, items);
		this.activity = activity;
		this.layoutId = layoutId;
		this.items = items;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		GenderHolder holder;

		if (convertView == null) {
			LayoutInflater layoutInflater = activity.getLayoutInflater();
			convertView = layoutInflater.inflate(layoutId, null);
			holder = new GenderHolder();
			holder.genderText = (TextView) convertView.findViewById(R.id.tv_gender);
			holder.genderText.setTag(items.get(position));
			convertView.setTag(holder);

			holder = (GenderHolder) convertView.getTag();
		} else {
			holder = (GenderHolder) convertView.getTag();
			holder.genderText.setTag(items.get(position));
		}

		// the first entry is the hint and is greyed out
		currentItem = items.get(position);
		if (position == 0)
		{
			holder.genderText.setText(currentItem);
			holder.genderText.setTextColor(hintColor);
		}
		else
		{
			holder.genderText.setText(currentItem);
			holder.genderText.setTextColor(textColor);
		}

		return convertView;

	}


	/**
	 * Caches the row's text view so findViewById runs only on inflation.
	 */
	static class GenderHolder {
		protected TextView genderText;



	}
	


}
