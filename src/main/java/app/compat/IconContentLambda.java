/*
 * Wraps an icon-rendering call as a two-argument Compose content function. It keeps the renderer,
 * icon and change flags, and when invoked hands them, with the Composer it receives, back to the
 * renderer.
 */
package app.compat;

import android.graphics.drawable.Icon;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class IconContentLambda implements Function2 {
	public final byte mode;
	public final IconRenderer renderer;
	public final Icon icon;
	public final int flags;

	public IconContentLambda(IconRenderer iconRenderer, Icon icon, int flags, byte mode) {
		this.mode = mode;
		renderer = iconRenderer;
		this.icon = icon;
		this.flags = flags;
	}
	@Override
	public final Object invoke(Object object, Object object2) {
		Composer composer = (Composer) object;
		((Integer) object2).getClass();
		switch (mode) {
			case 0: {
				// Sets the lowest bit of the stored flags before the runtime's updateChangedFlags
				// adjusts them for the nested call.
				renderer.render(icon, composer, RecomposeScopeImplKt.updateChangedFlags(flags | 1));
				return Unit.INSTANCE;
			}
			default: {
				renderer.render(icon, composer, RecomposeScopeImplKt.updateChangedFlags(flags | 1));
				return Unit.INSTANCE;
			}
		}
	}
}
