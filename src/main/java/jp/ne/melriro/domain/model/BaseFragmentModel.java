/*
 * Base class for the fragment models; it declares only a private log tag.
 */
package jp.ne.melriro.domain.model;

public class BaseFragmentModel {

    private static final String TAG = BaseFragmentModel.class.getSimpleName();

}
