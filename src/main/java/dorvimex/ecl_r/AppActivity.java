/*
 * An Android activity with no members, taking all its behaviour from MeteoroidActivity.
 */
package dorvimex.ecl_r;

import org.meteoroid.core.MeteoroidActivity;

public class AppActivity extends MeteoroidActivity {

}
