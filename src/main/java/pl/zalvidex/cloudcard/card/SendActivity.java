/*
 * Shows the user's own cards in a pager, reusing ProposalActivity with its table, fragment class
 * and layouts set in an instance initializer, which runs when the object is built and so before
 * any lifecycle method reads them. process swaps in a simpler screen holding a back button and one
 * CardView over T_USER_CARD.
 */
package pl.zalvidex.cloudcard.card;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import pl.zalvidex.cloudcard.R;
import pl.zalvidex.cloudcard.UserActivity;
import pl.zalvidex.cloudcard.model.Db;
import pl.zalvidex.cloudcard.model.Synchronization;

/**
 * The user's own cards: built as ProposalActivity, over Db.T_USER_CARD, without its tabs.
 */
public class SendActivity extends ProposalActivity {

	{
		synchronizationType = Synchronization.USER_CARD;
		tableName = Db.T_USER_CARD;
		fragmentClass = SendFragment.class;
		viewId = R.layout.activity_send;
		cardViewId = R.layout.card_send;
	}

	@Override
	public void process(Integer type, String search) {
		// Unlike its parent, nothing here builds tabs; the layout only needs a back button and the
		// pager.
		setContentView(viewId);
		Button backButton = (Button) findViewById(R.id.BackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SendActivity.this, UserActivity.class));
				finish();
			}
		});
		// The type and search passed to process go straight to the CardView.
		cardView = new CardView((ViewPager) findViewById(R.id.pager), getSupportFragmentManager(), this,
				tableName, type, search, fragmentClass, cardViewId);
		cardView.refresh();
	}
}
