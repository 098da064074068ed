/*
 * Presents a dialog with two tabs, a grid of favorite packs and a list of all packs, and launches
 * play for the clicked pack. The constructor derives favorites from the list it is given.
 * display() then builds adapters and views, wires listeners and shows the dialog. Each tab change
 * stores the visible list in currentPacks, which onItemClick indexes by position. When
 * AssistManager reports mode 1, a click only shows a toast. Otherwise the dialog is dismissed and
 * PlayLauncher starts the chosen pack.
 */
package com.garretix.corassist.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.garretix.corassist.App.AssistManager;
import com.garretix.corassist.R;
import com.garretix.corassist.model.AssistItem;
import com.garretix.corassist.util.PlayLauncher;

import java.util.ArrayList;

public class PackSelectDialog extends Dialog
        implements AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

    private RadioGroup tabGroup;
    private RadioButton leftTab;
    private RadioButton rightTab;

    private GridView leftGrid;
    private GridView rightGrid;

    private PackGridAdapter leftAdapter;
    private PackListAdapter rightAdapter;

    private ArrayList<AssistItem> allPacks;
    private ArrayList<AssistItem> favoritePacks;
    /**
     * Null until the first tab is checked; display() checks the left tab before showing, so clicks
     * always find a list here.
     */
    private ArrayList<AssistItem> currentPacks = null;

    private Activity activity = null;

    /**
     * Array order decides which packages become fallback favorites, because entries earlier in the
     * array are matched first.
     */
    public static final String[] channelPackages = new String[]{
            "com.supercell.clashroyale.baidu",
            "com.supercell.clashroyale.kunlun",
            "com.supercell.clashroyale.mi",
            "com.supercell.clashroyale.uc",
            "com.supercell.clashroyale.wdj",
            "com.supercell.clashroyale.qihoo",
            "com.supercell.clashroyale.huawei",
            "com.supercell.clashroyale.anzhi",
            "com.supercell.clashroyale.nearme.gamecenter",
            "com.supercell.clashroyale.lenovo",
            "com.supercell.clashroyale.vivo",
            "com.games.p2896.channel18.dl",
            "com.supercell.clashroyale.dy",
            "com.supercell.clashroyale.guopan",
            "com.supercell.clashroyale.am",
            "com.supercell.clashroyale.coolpad",
            "com.supercell.clashroyale.mz"
    };

    public PackSelectDialog(Activity activity, ArrayList<AssistItem> packs) {
        super(activity, R.style.Dialog);
        this.activity = activity;
        this.allPacks = packs;
        loadFavorites();
    }

    /**
     * Matches the package name case-insensitively and returns the first hit, or null when no item
     * matches.
     */
    private AssistItem findPack(String pack) {
        for (AssistItem item : allPacks) {
            if (item.getPackageName().compareToIgnoreCase(pack) == 0) {
                return item;
            }
        }
        return null;
    }

    /**
     * Example: with no item flagged favorite and ten of the channel packages present, the first
     * six in array order are used; with only two present, both are used; with none, the grid is
     * empty.
     */
    private void loadFavorites() {
        favoritePacks = new ArrayList<>();
        for (AssistItem item : allPacks) {
            if (item.isFavorite()) {
                favoritePacks.add(item);
            }
        }
        // Without favorites, fall back to the first six known channel packages
        if (favoritePacks.isEmpty()) {
            for (String pack : channelPackages) {
                AssistItem item = findPack(pack);
                if (item != null) {
                    favoritePacks.add(item);
                    // The limit is checked only after a match, so packages missing from allPacks
                    // do not count toward the six.
                    if (favoritePacks.size() >= 6) {
                        break;
                    }
                }
            }
        }
    }

    public void display(final DialogInterface.OnDismissListener listener) {
        // Replaces the constructor's list, so the right tab shows the manager's current list while
        // favorites stay derived from the constructor's list.
        allPacks = AssistManager.getInstance().assistList;

        leftAdapter = new PackGridAdapter(activity, favoritePacks);
        rightAdapter = new PackListAdapter(activity, allPacks);

        View contentView = LayoutInflater.from(activity).inflate(R.layout.win_pack_select, null);
        tabGroup = contentView.findViewById(R.id.item_radio_group);
        leftTab = contentView.findViewById(R.id.btn_item_left);
        rightTab = contentView.findViewById(R.id.btn_item_right);
        leftGrid = contentView.findViewById(R.id.gv_yun_login_pop);
        rightGrid = contentView.findViewById(R.id.gv_yun_login_pop_2);

        leftGrid.setAdapter(leftAdapter);
        leftGrid.setOnItemClickListener(this);

        rightGrid.setAdapter(rightAdapter);
        rightGrid.setOnItemClickListener(this);

        tabGroup.setOnCheckedChangeListener(this);
        // The listener is set first so this check runs onCheckedChanged, which styles the tabs,
        // shows the grid and sets currentPacks.
        tabGroup.check(R.id.btn_item_left);

        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setContentView(contentView);
        // Wraps the caller's listener so a null listener is allowed.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismiss(dialog);
                }
            }
        });
        super.show();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.btn_item_left) {
            leftTab.setTextColor(activity.getResources().getColor(R.color.item_white));
            leftTab.setBackgroundResource(R.drawable.btn_left_selector);
            rightTab.setTextColor(activity.getResources().getColor(R.color.item_green));
            rightTab.setBackgroundResource(R.drawable.btn_right_selector);

            leftGrid.setVisibility(View.VISIBLE);
            rightGrid.setVisibility(View.GONE);

            // Both grids' adapters hold these same list objects, so clicked positions map directly
            // onto currentPacks.
            currentPacks = favoritePacks;

        } else if (checkedId == R.id.btn_item_right) {
            rightTab.setTextColor(activity.getResources().getColor(R.color.item_white));
            leftTab.setBackgroundResource(R.drawable.btn_left_selector);
            leftTab.setTextColor(activity.getResources().getColor(R.color.item_green));
            rightTab.setBackgroundResource(R.drawable.btn_right_selector);

            leftGrid.setVisibility(View.GONE);
            rightGrid.setVisibility(View.VISIBLE);

            currentPacks = allPacks;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In mode 1 the dialog stays open and only a short toast about network speed appears.
        if (AssistManager.getInstance().getMode() == 1) {
            Toast.makeText(this.activity, "当前网速较差,不能进行云端登陆哦~.", Toast.LENGTH_SHORT).show();
        } else {
            // Dismissing runs the wrapped dismiss listener before the play screen starts.
            dismiss();
            leftGrid.setFocusable(true);
            leftGrid.setFocusableInTouchMode(true);
            AssistItem item = currentPacks.get(position);
            PlayLauncher.launch(activity, item.getPackageName(), item.getChannel());
        }
    }
}
