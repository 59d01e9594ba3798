/* Stand-in for the 3D engine's matrix (the engine can't be had): a libGDX matrix. */
package core.shared.engine.base.math.matrix;

import com.badlogic.gdx.math.Matrix4;

public class MatrixAdapter {
    public final Matrix4 matrix;

    public MatrixAdapter() {
        matrix = new Matrix4();
    }

    public MatrixAdapter(final float[] values) {
        matrix = new Matrix4(values);
    }

    /** Multiplies the target by this matrix on the right: this one applies first. */
    public void apply(final MatrixAdapter target) {
        target.matrix.mul(matrix);
    }
}
