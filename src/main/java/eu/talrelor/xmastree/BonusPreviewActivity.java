/*
 * Shows a three-column grid of bonus items from BonusAdapter and, on opening, smoothly scrolls it.
 * With an "assetClicked" extra it scrolls to that asset's position; without one it scrolls toward
 * the end of the list. The scroller is fixed once, when the layout manager is built, because each
 * layout manager variant overrides smoothScrollToPosition to start one of two LinearSmoothScroller
 * instances. Two button handlers end the screen: one logs an event and opens BonusPricingActivity,
 * the other logs an event and goes back.
 */
package eu.talrelor.xmastree;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import adapter.BonusAdapter;

public class BonusPreviewActivity extends BaseActivity {
	
	RecyclerView recyclerView;
	BonusAdapter adapter;
	
	/**
	 * Must run after setContentView because it looks up the RecyclerView. A null bundle or a
	 * missing extra leaves assetClicked null, which selects the default scroller and the scroll
	 * toward the end.
	 */
	private void setUpPreviewList(Bundle bundle) {
		String assetClicked = null;
		if(bundle != null) {
			assetClicked = bundle.getString("assetClicked");
		}
		
		// Puts the same spacing on all four sides of every item, so two neighbouring cells end up
		// twice that dimension apart.
		RecyclerView.ItemDecoration spacingDecoration = new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				outRect.left = AppUtils.getDimensionPixelSize(R.dimen.decoration_grid_spacing);
				outRect.right = AppUtils.getDimensionPixelSize(R.dimen.decoration_grid_spacing);
				outRect.top = AppUtils.getDimensionPixelSize(R.dimen.decoration_grid_spacing);
				outRect.bottom = AppUtils.getDimensionPixelSize(R.dimen.decoration_grid_spacing);
			}
		};
		
		recyclerView = findViewById(R.id.bonus_preview_reyclerview_decorations);
		recyclerView.addItemDecoration(spacingDecoration);
		adapter = new BonusAdapter();

		// Slow scroller used when jumping to a clicked asset
		LinearSmoothScroller assetScroller = new LinearSmoothScroller(this) {
			@Override
			public PointF computeScrollVectorForPosition(int targetPosition) {
				// Points only down the y axis. The int division happens before the float
				// conversion, so target 7 gives a y of 2 and targets 0 to 2 give 0.
				return new PointF(0, targetPosition / 3);
			}
			
			@Override
			protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
				// The return value is milliseconds per pixel. At a density of 2, 80dp is 160px,
				// which gives 20/160 = 0.125 ms per pixel.
				return 20f/TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,  displayMetrics);
			}
		};
		
		// Fast scroller used when no asset was clicked
		LinearSmoothScroller defaultScroller = new LinearSmoothScroller(this) {
			@Override
			public PointF computeScrollVectorForPosition(int targetPosition) {
				// Ignores the target and always returns the same downward vector, 1666 after int
				// division.
				return new PointF(0, 5000 / 3);
			}
			
			@Override
			protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
				// At a density of 2 this gives 800/160 = 5 ms per pixel, 40 times as long per
				// pixel as the assetClicked scroller.
				return  800f/TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,  displayMetrics);
			}
		};
		
		// Both variants override smoothScrollToPosition, so the scroll started at the end of this
		// method uses the scroller chosen here.
		GridLayoutManager gridLayoutManager;
		if(assetClicked == null) {
			gridLayoutManager = new GridLayoutManager(this, 3) {
				@Override
				public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
					defaultScroller.setTargetPosition(position);
					startSmoothScroll(defaultScroller);
				}
			};
		} else {
			gridLayoutManager = new GridLayoutManager(this, 3) {
				@Override
				public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
					assetScroller.setTargetPosition(position);
					startSmoothScroll(assetScroller);
				}
			};
		}
		
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// The lookup runs during layout after setAdapter, so adapter is already assigned
				// when this reads it.
				int viewType = adapter.getItemViewType(position);
				
				// Types 2 and 3 span the full row, type 0 takes a single cell
				switch(viewType) {
				
					case 3:
						return 3;
						
					case 2:
						return 3;
						
					case 0:
						return 1;

					default:
						return -1;
				}
				
			}
		});
		recyclerView.setLayoutManager(gridLayoutManager);
		recyclerView.setAdapter(adapter);
		
		// With no asset, the target is the item count, one past the last index.
		if(assetClicked != null) {
			recyclerView.smoothScrollToPosition(adapter.getAssetPosition(assetClicked));
		} else {
			recyclerView.smoothScrollToPosition(adapter.getItemCount());
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bonus_preview);
		// Removes the window background drawable, so only the layout's own background is drawn.
		getWindow().setBackgroundDrawable(null);
		setUpPreviewList(getIntent().getExtras());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Finishes after launching pricing, so going back from pricing skips this preview.
	 */
	public void onClickYes(View view) {
        MyApp.trackEvent("Bonus", "Preview", "Tell me more", 1);
		Intent intent = new Intent(this, BonusPricingActivity.class);
		startActivity(intent);
		finish();
	}
	
	public void onClickNo(View view) {
        MyApp.trackEvent("Bonus", "Preview", "Maybe later", 1);
		this.onBackPressed();
		finish();
	}
	
}
