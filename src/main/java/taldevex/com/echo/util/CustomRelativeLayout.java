/*
 * RelativeLayout that keeps only the bottom system window inset and zeroes left, top and right
 * before normal inset handling. Content can then sit under the status bar while still making room
 * at the bottom, for example for a navigation bar.
 */
package taldevex.com.echo.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

public class CustomRelativeLayout
      extends RelativeLayout
{
   public CustomRelativeLayout(Context context)
   {
      super(context);
   }

   public CustomRelativeLayout(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
   {
      super(context, attrs, defStyleAttr);
   }

   public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
   {
      super(context, attrs, defStyleAttr, defStyleRes);
   }

   @Override
   public WindowInsets onApplyWindowInsets(WindowInsets insets)
   {
      return super.onApplyWindowInsets(insets.replaceSystemWindowInsets(0, 0, 0, insets.getSystemWindowInsetBottom()));
   }
}
