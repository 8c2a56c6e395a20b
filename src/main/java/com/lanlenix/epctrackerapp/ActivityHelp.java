/*
 * Presents a swipeable help screen: a ViewPager with one page per title in a string array
 * resource. The pager adapter maps position n to a PageHelpFragment built for page n + 1, and that
 * fragment stores the number in its arguments so it can be rebuilt after recreation. Each page
 * fills two text views with an image to the left and an HTML title and paragraph taken from string
 * resources, chosen by page number from 1 to 5; any other number leaves the inflated layout
 * unchanged.
 */
package com.lanlenix.epctrackerapp;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class ActivityHelp extends FragmentActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must contain the pager_help view that the next line looks up.
        this.setContentView(R.layout.activity_help);
        ViewPager vp = (ViewPager) ActivityHelp.this.findViewById(R.id.pager_help);
        // The adapter draws its page count and titles from the help title array.
        vp.setAdapter(new HelpFragmentPagerAdapter());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Static, so the fragment manager can recreate it from its arguments with no outer activity
     * instance.
     */
    public static class PageHelpFragment extends Fragment {

        private static final String NUM_PAGE_FRAGMENT = "NUM_PAGE";

        private int mNumPage;

        /**
         * Stores the page number in the arguments bundle instead of a constructor field, so it
         * survives the fragment being recreated and is read back in onCreate.
         */
        public static PageHelpFragment create(int pageNumber) {
            Bundle args = new Bundle();
            args.putInt(NUM_PAGE_FRAGMENT, pageNumber);
            PageHelpFragment fragment = new PageHelpFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // getArguments is only filled when the fragment was built through create.
            mNumPage = getArguments().getInt(NUM_PAGE_FRAGMENT);
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.activity_help_tab, container, false);

            // Pages 1 to 5 each have content; 0 or anything above 5 falls through and returns the
            // layout unchanged.
            switch (mNumPage) {
                case 1: {
                    TextView tv = (TextView) rootView.findViewById(R.id.textView1);
                    Drawable img = ContextCompat.getDrawable(getActivity(), R.drawable.pantalla_1_1);
                    tv.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    // Html.fromHtml renders the title as a bold h3 in the first colour and the
                    // paragraphs in the grey one; this first block carries two paragraphs, the
                    // other blocks one.
                    tv.setText(Html.fromHtml("<p><h3><b><font color=\"#4DDAFF\">" +
                            ((getString(R.string.novedades_title))) +
                            "</font></b></h3></p> <p><font color=\"#666666\">" + getString(R.string.novedades_p1) + "</font></p>" +
                            "<p><font color=\"#666666\">" + getString(R.string.novedades_p2) + "</font></p>"));
                    tv = (TextView) rootView.findViewById(R.id.textView2);
                    img = ContextCompat.getDrawable(getActivity(),R.drawable.pantalla_1_2);
                    tv.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    tv.setText(Html.fromHtml("<p><h3><b><font color=\"#4DDAFF\">" +
                            ((getString(R.string.menu_lateral_title))) +
                            "</font></b></h3></p> <p><font color=\"#666666\">" + getString(R.string.menu_lateral_p1) + "</font></p>"));

                    break;
                }

                // Same layout as page 1, with the second screen's images and texts.
                case 2: {
                    TextView tv = (TextView) rootView.findViewById(R.id.textView1);
                    Drawable img = ContextCompat.getDrawable(getActivity(),R.drawable.pantalla_2_1);
                    tv.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    tv.setText(Html.fromHtml("<p><h3><b><font color=\"#4DDAFF\">" +
                            ((getString(R.string.actividades_incidencias_title))) +
                            "</font></b></h3></p> <p><font color=\"#666666\">" + getString(R.string.actividades_incidencias_p1) + "</font></p>"));
                    tv = (TextView) rootView.findViewById(R.id.textView2);
                    img = ContextCompat.getDrawable(getActivity(),R.drawable.pantalla_2_2);
                    tv.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    tv.setText(Html.fromHtml("<p><h3><b><font color=\"#4DDAFF\">" +
                            ((getString(R.string.descripcion_trabajo_title))) +
                            "</font></b></h3></p> <p><font color=\"#666666\">" + getString(R.string.descripcion_trabajo_p1) + "</font></p>"));

                    break;
                }
                case 3: {
                    TextView tv = (TextView) rootView.findViewById(R.id.textView1);
                    Drawable img = ContextCompat.getDrawable(getActivity(),R.drawable.pantalla_3_1);
                    tv.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    tv.setText(Html.fromHtml("<p><h3><b><font color=\"#4DDAFF\">" +
                            ((getString(R.string.mensajeria_instantanea_title))) +
                            "</font></b></h3></p> <p><font color=\"#666666\">" + getString(R.string.mensajeria_instantanea_p1) + "</font></p>"));
                    tv = (TextView) rootView.findViewById(R.id.textView2);
                    // This block uses its own drawable name for the second image.
                    img = ContextCompat.getDrawable(getActivity(),R.drawable.pnatalla_3_2);
                    tv.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    tv.setText(Html.fromHtml("<p><h3><b><font color=\"#4DDAFF\">" +
                            ((getString(R.string.gestor_documenta_title))) +
                            "</font></b></h3></p> <p><font color=\"#666666\">" + getString(R.string.gestor_documental_p1) + "</font></p>"));

                    break;
                }
                case 4: {
                    TextView tv = (TextView) rootView.findViewById(R.id.textView1);
                    // Here the first text view takes the second image of the pair and the second
                    // view the first.
                    Drawable img = ContextCompat.getDrawable(getActivity(),R.drawable.pantalla_4_2);
                    tv.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    tv.setText(Html.fromHtml("<p><h3><b><font color=\"#4DDAFF\">" +
                            ((getString(R.string.geolocalizacion_title))) +
                            "</font></b></h3></p> <p><font color=\"#666666\">" + getString(R.string.geolocalizacion_p1) + "</font></p>"));
                    tv = (TextView) rootView.findViewById(R.id.textView2);
                    img = ContextCompat.getDrawable(getActivity(),R.drawable.pantalla_4_1);
                    tv.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    tv.setText(Html.fromHtml("<p><h3><b><font color=\"#4DDAFF\">" +
                            ((getString(R.string.comentarios_title))) +
                            "</font></b></h3></p> <p><font color=\"#666666\">" + getString(R.string.comentarios_p1) + "</font></p>"));
                    break;
                }
                case 5: {
                    TextView tv = (TextView) rootView.findViewById(R.id.textView1);
                    Drawable img = ContextCompat.getDrawable(getActivity(),R.drawable.pantalla_5_1);
                    tv.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    tv.setText(Html.fromHtml("<p><h3><b><font color=\"#4DDAFF\">" +
                            ((getString(R.string.incidencias_asociadas_title))) +
                            "</font></b></h3></p> <p><font color=\"#666666\">" + getString(R.string.incidencias_asociadas_p1) + "</font></p>"));
                    tv = (TextView) rootView.findViewById(R.id.textView2);
                    img = ContextCompat.getDrawable(getActivity(),R.drawable.pantalla_5_2);
                    tv.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    tv.setText(Html.fromHtml("<p><h3><b><font color=\"#4DDAFF\">" +
                            ((getString(R.string.incidencias_title))) +
                            "</font></b></h3></p> <p><font color=\"#666666\">" + getString(R.string.incidencias_p1) + "</font></p>"));
                    break;
                }
            }
            return rootView;
        }
    }

    /**
     * Inner rather than static, because it reads the activity's resources while its fields are
     * initialised.
     */
    public class HelpFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * Read once when the adapter is built; its length sets the page count, e.g. five titles
         * give positions 0 to 4 and pages 1 to 5.
         */
        private final String[] titleFragment = getResources().getStringArray(R.array.title_tabhost_help);

        HelpFragmentPagerAdapter() {
            // Pages are managed by the activity's own fragment manager.
            super(ActivityHelp.this.getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            return titleFragment.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Offset by one because PageHelpFragment numbers its pages from 1.
            return PageHelpFragment.create(position + 1);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles use the zero-based position directly, so title n belongs to page n + 1.
            return titleFragment[position];
        }

    }
}
