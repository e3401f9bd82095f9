// Stands in for the IntelliJ Platform's MessageTreeNode: a message row of a debugger tree, such as the "..." row that loads more.
package com.intellij.xdebugger.impl.ui.tree.nodes;

import com.intellij.xdebugger.impl.ui.tree.XDebuggerTreeNodeHyperlink;
import javax.swing.tree.DefaultMutableTreeNode;

public class MessageTreeNode extends DefaultMutableTreeNode {
    private final boolean ellipsis;
    private final XDebuggerTreeNodeHyperlink link;

    public MessageTreeNode(String message, boolean ellipsis, XDebuggerTreeNodeHyperlink link) {
        super(message);
        this.ellipsis = ellipsis;
        this.link = link;
    }

    public boolean isEllipsis() { return ellipsis; }

    public XDebuggerTreeNodeHyperlink getLink() { return link; }
}
