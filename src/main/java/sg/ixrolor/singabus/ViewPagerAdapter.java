/*
 * Supplies the main screen's pager with a new fragment for each page index and reports four pages,
 * so the pager only asks for indices 0 to 3.
 */
package sg.ixrolor.singabus;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The main screen's four pages: 0 nearby, 1 favorites, 2 search, 3 route.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    public ViewPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new NearbyFragment();
            case 1:
                return new FavoritesFragment();
            case 2:
                return new SearchFragment();
            // Any index outside 0 to 2, negative ones included, returns the route page.
            default:
                return new RouteFragment();
        }
    }

    @Override
    public int getCount() {
        return 4;
    }
}
