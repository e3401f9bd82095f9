/*
 * Builds the Swing panel for the settings page: a bold title with a separator on top, a grid of
 * two labelled path fields with Browse buttons in the middle, and read-only help text at the
 * bottom. The two text fields are the only state. The configurable reads and writes them through
 * the getters and setters, and each Browse button writes a chosen directory into its own field.
 */
package org.lorvenor.kmp.tools.language.lsp.settings;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;

class EtsSettingsWindow {
    private final JPanel mainPanel;
    private JTextField tsSdkPathField;
    private JTextField ohSdkPathField;
    
    public EtsSettingsWindow() {
        // BorderLayout places the three sections north, center and south, and the center section
        // takes the extra space when the dialog grows.
        mainPanel = new JPanel(new BorderLayout());
        
        JPanel titlePanel = createTitlePanel();
        mainPanel.add(titlePanel, BorderLayout.NORTH);

        JPanel contentPanel = createContentPanel();
        mainPanel.add(contentPanel, BorderLayout.CENTER);

        JPanel descriptionPanel = createDescriptionPanel();
        mainPanel.add(descriptionPanel, BorderLayout.SOUTH);
    }
    
    private JPanel createTitlePanel() {
        JPanel titlePanel = new JPanel(new BorderLayout());
        titlePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        
        JLabel titleLabel = new JLabel("ArkTS Language Server Settings");
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 16f));
        titlePanel.add(titleLabel, BorderLayout.WEST);

        JSeparator separator = new JSeparator();
        separator.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        // The separator is wrapped in its own panel so it gets side margins that match the title.
        JPanel separatorPanel = new JPanel(new BorderLayout());
        separatorPanel.add(separator, BorderLayout.CENTER);
        separatorPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

        JPanel result = new JPanel(new BorderLayout());
        result.add(titlePanel, BorderLayout.NORTH);
        result.add(separatorPanel, BorderLayout.CENTER);
        
        return result;
    }
    
    private JPanel createContentPanel() {
        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        contentPanel.setPreferredSize(new Dimension(600, 200));

        // One GridBagConstraints is shared and mutated for every cell. GridBagLayout copies it on
        // each add, so each add captures the values set just before it.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        // Every cell gets these insets, including 15 pixels below each row.
        gbc.insets = new Insets(5, 5, 15, 5);

        tsSdkPathField = addLabeledPathRow(contentPanel, gbc, 0,
                "TypeScript SDK Path:", "e.g., <DevEco Studio>/tools/ohpm/node_modules/typescript/lib");

        ohSdkPathField = addLabeledPathRow(contentPanel, gbc, 1,
                "OpenHarmony SDK Path:", "e.g., <DevEco Studio>/sdk/default/openharmony");

        // Glue in row 2 spans all three columns and takes the leftover vertical space with weighty
        // 1, which pushes the two path rows to the top.
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1.0;
        contentPanel.add(Box.createGlue(), gbc);
        
        return contentPanel;
    }

    private JTextField addLabeledPathRow(JPanel contentPanel, GridBagConstraints gbc, int row,
                                         String labelText, String fieldTooltip) {
        // Each setting is reset here because the shared constraints still hold the last column's
        // values from the previous row.
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        JLabel label = new JLabel(labelText);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        contentPanel.add(label, gbc);

        // Column 1 holds the field. weightx 1 gives it all the extra horizontal width, so the
        // label and button keep their natural sizes.
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        JTextField field = new JTextField(30);
        field.setToolTipText(fieldTooltip);
        contentPanel.add(field, gbc);

        gbc.gridx = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        JButton browseButton = new JButton("Browse...");
        browseButton.setPreferredSize(new Dimension(80, 30));
        // The lambda captures this row's field, so each button fills only its own row.
        browseButton.addActionListener(e -> browseForDirectory(field));
        contentPanel.add(browseButton, gbc);

        return field;
    }
    
    private JPanel createDescriptionPanel() {
        JPanel descriptionPanel = new JPanel(new BorderLayout());
        descriptionPanel.setBorder(BorderFactory.createEmptyBorder(0, 15, 15, 15));
        
        JTextArea description = new JTextArea(
            "Configuration Guide:\n" +
            "• TypeScript SDK Path: Typically located at <DevEco Studio>/tools/ohpm/node_modules/typescript/lib\n" +
            "• OpenHarmony SDK Path: Typically located at <DevEco Studio>/sdk/default/openharmony\n"
        );
        description.setEditable(false);
        // Turning off opacity lets the panel background show through, and the smaller, darker font
        // sets the help text apart from the inputs.
        description.setOpaque(false);
        description.setFont(description.getFont().deriveFont(description.getFont().getSize() - 1f));
        description.setForeground(description.getForeground().darker());
        description.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Help"),
            BorderFactory.createEmptyBorder(10, 10, 10, 10)
        ));
        
        descriptionPanel.add(description, BorderLayout.CENTER);
        return descriptionPanel;
    }
    
    private void browseForDirectory(JTextField targetField) {
        // The flags allow folders only: no plain files, no archives, no archive contents, and a
        // single selection.
        FileChooserDescriptor descriptor = new FileChooserDescriptor(false, true, false, false, false, false);
        descriptor.setTitle("Select Directory");
        
        // With a null project and null initial selection the chooser opens with no folder preset.
        // Cancelling returns null and leaves the field as it was.
        VirtualFile selectedFile = FileChooser.chooseFile(descriptor, null, null);
        if (selectedFile != null) {
            targetField.setText(selectedFile.getPath());
        }
    }
    
    public JPanel getPanel() {
        return mainPanel;
    }
    
    public String getTsSdkPath() {
        return tsSdkPathField.getText();
    }

    public void setTsSdkPath(String tsSdkPath) {
        tsSdkPathField.setText(tsSdkPath);
    }

    public String getOhSdkPath() {
        return ohSdkPathField.getText();
    }

    public void setOhSdkPath(String ohSdkPath) {
        ohSdkPathField.setText(ohSdkPath);
    }
}
