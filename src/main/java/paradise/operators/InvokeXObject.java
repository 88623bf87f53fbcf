/*
 * Looks up a named XObject in the engine's current resources and acts on its kind. Images go to a
 * GridExtractor when one is running. Forms and transparency groups are drawn through the engine's
 * own form handling under a nesting limit. The engine's level counter is raised before each form
 * and lowered after it, so a nested form that invokes this operator again sees the deeper level.
 */
package paradise.operators;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.MissingOperandException;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.OperatorProcessor;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import paradise.pdf.GridExtractor;

/**
 * Handles the {@code Do} operator and resolves referenced XObjects.
 *
 * <ul>
 *   <li>{@code PDImageXObject} results are forwarded to the grid extractor.</li>
 *   <li>{@code PDFormXObject} results are processed recursively with a
 *       nesting depth limit.</li>
 * </ul>
 */
public final class InvokeXObject extends OperatorProcessor {
    @Override
    public final void process(@NotNull Operator operator, @NotNull List<COSBase> arguments) throws IOException {
        Intrinsics.checkNotNullParameter(operator, "");
        Intrinsics.checkNotNullParameter(arguments, "");
        // A missing operand throws. A first operand that is not a name is ignored without notice.
        if (arguments.isEmpty()) {
            throw new MissingOperandException(operator, arguments);
        } else {
            Object operand = arguments.get(0);
            COSName objectName = operand instanceof COSName ? (COSName) operand : null;
            if (objectName == null) {
                return;
            } else {
                PDXObject xobject = null;

                try {
                    xobject = this.context.getResources().getXObject(objectName);
                } catch (IOException e) {
                    PDFStreamEngine engine = this.context;
                    GridExtractor extractor = engine instanceof GridExtractor ? (GridExtractor) engine : null;
                    if (extractor != null) {
                        extractor.addImage((PDImageXObject) null);
                    }
                }

                if (xobject != null) {
                    if (xobject instanceof PDImageXObject) {
                        PDImageXObject image = (PDImageXObject) xobject;
                        PDFStreamEngine engine = this.context;
                        GridExtractor extractor = engine instanceof GridExtractor ? (GridExtractor) engine : null;
                        if (extractor != null) {
                            extractor.addImage(image);
                        }

                    } else if (xobject instanceof PDFormXObject && this.context != null) {
                        try {
                            PDFStreamEngine engine = this.context;
                            Intrinsics.checkNotNull(engine);
                            // The increment comes before the test, so a form is drawn only when
                            // the raised level is 25 or less. A form that would go deeper is
                            // skipped without an error.
                            engine.increaseLevel();
                            engine = this.context;
                            Intrinsics.checkNotNull(engine);
                            if (engine.getLevel() <= 25) {
                                // A transparency group is a kind of form, so it is tested first to
                                // reach its own handler.
                                if (xobject instanceof PDTransparencyGroup) {
                                    this.context.showTransparencyGroup((PDTransparencyGroup) xobject);
                                } else {
                                    this.context.showForm((PDFormXObject) xobject);
                                }
                            }
                        } finally {
                            // Lowering the level in finally keeps the counter balanced whether the
                            // form was drawn, skipped for depth or threw.
                            PDFStreamEngine engine = this.context;
                            Intrinsics.checkNotNull(engine);
                            engine.decreaseLevel();
                        }

                    }
                }
            }
        }
    }

    @Override
    @NotNull
    public final String getName() {
        return "Do";
    }
}
