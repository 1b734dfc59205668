/*
 * Value key for caching rendered images, built from a RenderInfo and a checksum. equals and
 * hashCode both work on one array made of the checksum and the values read from the RenderInfo, so
 * the two stay consistent.
 */
package de.vw.exam.client.report.manager.export.pdf.svg;

import java.util.Arrays;
import java.util.Objects;

/**
 * Identifies a rendered image: the checksum of its source bytes together with how it is to be
 * rendered. Two keys are equal when both match, so a rendered image can be reused for them.
 */
public final class RenderedImageKey {

    private final RenderInfo renderInfo;
    private final long checksum;

    /**
     * @param renderInfo how the image is rendered
     * @param checksum checksum of the image's source bytes
     */
    public RenderedImageKey(RenderInfo renderInfo, long checksum) {
        this.renderInfo = renderInfo;
        this.checksum = checksum;
    }

    /**
     * @return how the image is rendered
     */
    public RenderInfo getRenderInfo() {
        return renderInfo;
    }

    /**
     * equals and hashCode share this array, so a value added here is compared and hashed at once.
     * The checksum is boxed to a Long and compared by value.
     */
    private Object[] values() {
        RenderInfo i = renderInfo;
        return new Object[] {checksum, i.getWidth(), i.getHeight(), i.getBackgroundColor(), i.getForegroundColor(),
                i.shouldMaintainAspectRatio(), i.shouldAntiAlias()};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderedImageKey && Arrays.equals(values(), ((RenderedImageKey) o).values());
    }

    @Override
    public int hashCode() {
        return Objects.hash(values());
    }
}
