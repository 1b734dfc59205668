/*
 * Adapts an ILabelProvider to a column label provider: text and image always come from the wrapped
 * provider, font and colours only if it also implements the font or colour provider interface.
 * Listeners are added to both, so label changes of the wrapped provider reach the viewer directly,
 * and dispose disposes the wrapped provider, which this object therefore owns.
 */
package de.vw.exam.client.common.ui.provider;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Lets a plain label provider (for example a {@link org.eclipse.jface.viewers.DecoratingLabelProvider})
 * serve a viewer column: text, image, font and colours come from the wrapped provider, and its
 * label changes (e.g. new decorations) reach the viewer. It disposes the wrapped provider.
 */
public class DecoratingCellLabelProvider extends ColumnLabelProvider {

    private final ILabelProvider provider;

    /**
     * @param provider the label provider to wrap
     */
    public DecoratingCellLabelProvider(ILabelProvider provider) {
        this.provider = provider;
    }

    @Override
    public String getText(Object element) {
        return provider.getText(element);
    }

    @Override
    public Image getImage(Object element) {
        return provider.getImage(element);
    }

    @Override
    public Font getFont(Object element) {
        // Null tells the viewer to use its default font; the same holds for the colours below.
        return provider instanceof IFontProvider ? ((IFontProvider) provider).getFont(element) : null;
    }

    @Override
    public Color getForeground(Object element) {
        return provider instanceof IColorProvider ? ((IColorProvider) provider).getForeground(element) : null;
    }

    @Override
    public Color getBackground(Object element) {
        return provider instanceof IColorProvider ? ((IColorProvider) provider).getBackground(element) : null;
    }

    @Override
    public void addListener(ILabelProviderListener listener) {
        super.addListener(listener);
        // Without this, decoration updates of the wrapped provider wouldn't refresh the viewer's
        // labels.
        provider.addListener(listener);
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
        super.removeListener(listener);
        provider.removeListener(listener);
    }

    @Override
    public void dispose() {
        // The wrapped provider must not be shared with another viewer, since it is disposed here.
        provider.dispose();
        super.dispose();
    }
}
