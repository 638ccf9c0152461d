/*
 * Edits the member number kept in Common.myColRegNo and offers a button that asks the screen on
 * show, through message 37/18, to open that member's collection. The field starts with the stored
 * number and writes it back on every change.
 */
package teldalor.app.inandon.fans;

import android.content.Context;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import teldalor.app.inandon.R;
import teldalor.app.inandon.util.Common;
import teldalor.app.inandon.util.Constant;

/** The member's number, whose collection the button opens (37/18). */
public class FansView {
	public LinearLayout mView;

	public FansView(Context context, int x, int y) {
		mView = new LinearLayout(context);
		mView.setOrientation(LinearLayout.VERTICAL);
		mView.setLayoutParams(new AbsoluteLayout.LayoutParams(Constant.toActualW(500), AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				Constant.toActualW(x), Constant.toActualH(y)));
		EditText number = new EditText(context);
		number.setHint(R.string.member_no);
		number.setInputType(InputType.TYPE_CLASS_NUMBER);
		// 0 stands for no number, so in that case the field starts empty.
		if (Common.myColRegNo != 0)
			number.setText(String.valueOf(Common.myColRegNo));
		number.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String digits = s.toString();
				// Up to nine digits always fit an int; "0123" becomes 123, while "" or a ten-digit
				// entry stores 0.
				Common.myColRegNo = digits.matches("\\d{1,9}") ? Integer.parseInt(digits) : 0;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		mView.addView(number);
		Button collection = new Button(context);
		collection.setText(R.string.my_collection);
		collection.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Message msg = Message.obtain();
				msg.what = 37;
				msg.arg1 = 18;
				// Goes to whichever screen last made itself the target through Common.getInstance.
				Common.getInstance(null).sendMessage(msg);
			}
		});
		mView.addView(collection);
	}

	public void exitClear() {
		mView.removeAllViews();
	}
}
