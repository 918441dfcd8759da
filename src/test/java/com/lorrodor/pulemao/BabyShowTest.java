/*
 * Checks the baby show screens against the test server: the vote history grid with paging, a vote
 * that counts once per baby per day, and the detail page that either votes or sends the user to
 * log in. Expected names and counts come from the server's seeded data. votesToday and votes read
 * the server's database directly, so each test can confirm what the app sent.
 */
package com.lorrodor.pulemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nbheyi.view.ObservableScrollView;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BabyShowTest extends AppTestBase {

	private GridView openHistory() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BabyVoteHistroyActivity.class).putExtra("babyShowId", "1");
		GridView gv = launch(BabyVoteHistroyActivity.class, i).findViewById(R.id.babyVoteHistory_gridView);
		// Twelve cells means the first page has arrived and been bound.
		await(() -> gv.getChildCount() == 12);
		return gv;
	}

	private int votesToday(String babyId) {
		int n = 0;
		for (JsonElement e : server.db.getAsJsonArray("votes")) {
			JsonObject v = e.getAsJsonObject();
			if (v.get("babyId").getAsString().equals(babyId) && v.get("date").getAsString().equals(LocalDate.now().toString())) {
				n++;
			}
		}
		return n;
	}

	private int votes(String babyId) {
		// Babies are stored in id order from 1, so id n sits at index n - 1.
		return server.db.getAsJsonArray("babies").get(Integer.parseInt(babyId) - 1).getAsJsonObject().get("votes").getAsInt();
	}

	@Test
	public void historyListsTwelveAPageAndLoadsMoreAtTheBottom() {
		login();
		GridView gv = openHistory();
		assertEquals("1号乐乐", text(gv.getChildAt(0), R.id.item_baby_name));
		assertEquals("40票", text(gv.getChildAt(0), R.id.item_baby_tv_voteCount));
		assertEquals("12号安安", text(gv.getChildAt(11), R.id.item_baby_name));
		ObservableScrollView sv = gv.getRootView().findViewById(R.id.babyVoteHistory_scrollView);
		// The first bottom scroll fails with the network toast. Scrolling to the top first makes
		// the retry a real change, since scrolling to the same offset raises no onScrollChanged.
		failsOnceThen(() -> {
			sv.scrollTo(0, 0);
			// Scrolling to the child's full height is clamped to the last offset, where the bottom
			// flag holds.
			sv.scrollTo(0, sv.getChildAt(0).getHeight());
		});
		await(() -> gv.getChildCount() == 13);
		assertEquals("13号妞妞", text(gv.getChildAt(12), R.id.item_baby_name));
		sv.scrollTo(0, sv.getChildAt(0).getHeight());
		// Another bottom scroll finds no more babies, and the count stays at 13.
		await(() -> "没有更多宝宝了!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(13, gv.getAdapter().getCount());
	}

	@Test
	public void aVoteCountsOnceADay() {
		login();
		GridView gv = openHistory();
		View cell = gv.getChildAt(0);
		assertFalse("已投".equals(text(cell, R.id.item_baby_tv_vote)));
		cell.findViewById(R.id.item_baby_tv_vote).performClick();
		await(() -> "41票".equals(text(cell, R.id.item_baby_tv_voteCount)));
		assertEquals("已投", text(cell, R.id.item_baby_tv_vote));
		assertEquals(1, votesToday("1"));
		assertEquals(41, votes("1"));
		// The server itself refuses a second vote on the same day with code -1.
		assertEquals("-1", call("babyVote", "userId", "1", "babyId", "1").getAsJsonObject("status").get("code").getAsString());

		// A freshly opened grid shows the voted state, so that state comes from the server, not
		// the earlier screen.
		View again = openHistory().getChildAt(0);
		assertEquals("已投", text(again, R.id.item_baby_tv_vote));
		assertEquals("41票", text(again, R.id.item_baby_tv_voteCount));
		again.findViewById(R.id.item_baby_tv_vote).performClick();
		// Read without waiting, so the refusal is shown on the click itself without a server round
		// trip.
		assertEquals("您今天已对该宝宝投过票,请明天再来!", ShadowToast.getTextOfLatestToast());
		assertEquals(41, votes("1"));
	}

	@Test
	public void detailShowsTheBabyAndVotesWhenLoggedIn() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BabyDetailInfoActivity.class).putExtra("babyId", "2");
		BabyDetailInfoActivity loggedOut = launch(BabyDetailInfoActivity.class, i);
		await(() -> !text(loggedOut, R.id.babyDetailInfo_code).isEmpty());
		click(loggedOut, R.id.babyDetailInfo_iv_vote);
		// While logged out, the vote button opens the login screen and no vote is recorded.
		assertEquals(UserLoginActivity.class.getName(), nextStarted(loggedOut).getComponent().getClassName());
		assertEquals(0, votesToday("2"));

		login();
		GridView gv = openHistory();
		// Tapping the second cell opens the detail page for baby 2.
		gv.performItemClick(gv.getChildAt(1), 1, 1);
		Intent detail = nextStarted((BabyVoteHistroyActivity) gv.getContext());
		assertEquals(BabyDetailInfoActivity.class.getName(), detail.getComponent().getClassName());
		BabyDetailInfoActivity a = launch(BabyDetailInfoActivity.class, detail);
		await(() -> !text(a, R.id.babyDetailInfo_code).isEmpty());
		assertEquals("2号", text(a, R.id.babyDetailInfo_code));
		assertEquals("豆豆", text(a, R.id.babyDetailInfo_name));
		assertEquals("77票", text(a, R.id.babyDetailInfo_votes));
		assertEquals("我是豆豆，请为我投票！", text(a, R.id.babyDetailInfo_tv_massage));
		click(a, R.id.babyDetailInfo_iv_vote);
		await(() -> "78票".equals(text(a, R.id.babyDetailInfo_votes)));
		ImageView vote = a.findViewById(R.id.babyDetailInfo_iv_vote);
		// After voting, the button shows the voted picture.
		assertEquals(R.drawable.bg_baby_vote2, shadowOf(vote.getDrawable()).getCreatedFromResId());
		assertEquals(1, votesToday("2"));
		click(a, R.id.babyDetailInfo_iv_vote);
		assertEquals("您今天已对该宝宝投过票,请明天再来!", ShadowToast.getTextOfLatestToast());
	}
}
