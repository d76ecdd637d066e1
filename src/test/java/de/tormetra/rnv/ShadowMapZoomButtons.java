package de.tormetra.rnv;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's ZoomButtonsController shadow builds no zoom controls, so the calls osmdroid's
 * MapView makes on them (setBuiltInZoomControls, touch, detach) would fail. This shadow keeps their
 * state instead. Tests that show a map use it: @Config(shadows = ShadowMapZoomButtons.class).
 */
@Implements(ZoomButtonsController.class)
public class ShadowMapZoomButtons extends ShadowZoomButtonsController {
	private boolean visible;

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Implementation
	protected boolean isVisible() {
		return visible;
	}

	@Implementation
	protected boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
