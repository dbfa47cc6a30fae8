/*
 * Each resume rebuilds one tile per door from GoldKeyManager, so a claim made on the reward screen
 * shows when the user comes back. A tile's click passes its 1-based door number as "doorIndex".
 */
package eu.talrelor.xmastree;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The advent doors of GoldKeyManager, numbered from 1; a door whose three presents are claimed
 * shows as opened. A door opens DoorRewardActivity.
 */
public class DoorsListActivity extends BaseActivity {
    private ViewGroup doorsGrid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doors_list);
        doorsGrid = findViewById(R.id.doors_grid);
    }

    // Claims change on the door screens, so the doors are shown again on each return
    @Override
    protected void onResume() {
        super.onResume();
        showDoors();
    }

    private void showDoors() {
        // Clearing first keeps repeated resumes from adding a second set of tiles.
        doorsGrid.removeAllViews();
        List<Door> doors = GoldKeyManager.getInstance().getDoors();
        for (int i = 0; i < doors.size(); i++) {
            Door door = doors.get(i);
            // A fresh variable on each pass, so each click listener keeps its own door number; the
            // third tile, for example, opens door 3.
            int doorIndex = i + 1;
            // With attachToRoot false the grid's layout parameters still apply, and the tile is
            // attached by addView below.
            TextView doorView = (TextView) getLayoutInflater().inflate(R.layout.door_item, doorsGrid, false);
            doorView.setText(String.valueOf(doorIndex));
            // A door with only one or two presents claimed still shows as closed.
            boolean opened = door.isPresent1Claimed() && door.isPresent2Claimed() && door.isPresent3Claimed();
            doorView.setBackgroundResource(opened ? R.drawable.door_opened : R.drawable.door_closed);
            doorView.setOnClickListener(v -> openDoor(doorIndex));
            doorsGrid.addView(doorView);
        }
    }

    private void openDoor(int doorIndex) {
        Intent intent = new Intent(this, DoorRewardActivity.class);
        intent.putExtra("doorIndex", doorIndex);
        startActivity(intent);
    }
}
