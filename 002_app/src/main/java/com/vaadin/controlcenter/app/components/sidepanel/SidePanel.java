/*
 * Builds a side panel as a section holding, in order, a header, a main content area and an empty
 * footer. The header has a title, a description and a close button. The constructors fill the
 * title, description and main fields through the create methods, and the setters and getters
 * depend on them. Whether the panel is open is stored only in the "opened" attribute on its
 * element: open() sets it, close() and the close button remove it, and isOpen() reads it back.
 */
package com.vaadin.controlcenter.app.components.sidepanel;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.html.Footer;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Header;
import com.vaadin.flow.component.html.Main;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Section;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.vaadin.lineawesome.LineAwesomeIcon;

@StyleSheet("./styles/components/side-panel/side-panel.css")
public class SidePanel extends Section {
	//	==============================================================
	//	#	Fields and Elements
	//	==============================================================
	
	private static final String OPENED = "opened";
	
	/**
	 * Assigned in createHeader; setHeaderTitle and setDescription write through these references.
	 */
	private H2 title;
	private Paragraph description;
	private Main content;
	private Footer footerSection;
	
	
	//	==============================================================
	//	#	Constructors
	//	==============================================================
	public SidePanel() {
		// A single null argument matches only the (String, Component...) constructor, so the title
		// is null, the description is null and there is no content.
		this(null);
	}
	
	public SidePanel(String headerTitle, Component... components) {
		// A null description leads createHeader to add "items-center" to the header.
		this(headerTitle, null, components);
	}
	
	public SidePanel(String headerTitle, String description, Component... components) {
		super.addClassNames("side-panel");
		
		// The call order fixes the child order: header first, then main, then footer.
		createHeader(headerTitle, description);
		createContent(components);
		createFooterSection();
	}
	
	
	//	==============================================================
	//	#	Layout Creation
	//	==============================================================
	private void createHeader(String headerTitle, String description) {
		//	Create the title
		title = new H2(headerTitle);
		title.addClassNames("header-text");
		
		//	Create description paragraph
		this.description = new Paragraph(description);
		this.description.addClassNames("description-text");
		
		VerticalLayout headerText = new VerticalLayout(title, this.description);
		headerText.addClassNames("gap-s");
		headerText.setPadding(false);

		Button closeButton = new Button(LineAwesomeIcon.TIMES_SOLID.create(),
			e -> this.close());
		closeButton.addClassNames("close-button");
		closeButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		closeButton.setAriaLabel("Close sidebar");
		closeButton.setTooltipText("Close sidebar");
		
		Header header = new Header(headerText, closeButton);
		// This tests the parameter, which shadows the field, so it is true only when no
		// description was given.
		if (description == null) {
			header.addClassNames("items-center");
		}
		
		this.add(header);
	}
	
	private void createContent(Component... components) {
		this.content = new Main(components);
		this.add(this.content);
	}
	
	private void createFooterSection() {
		this.footerSection = new Footer();
		this.add(footerSection);
	}
	
	//	==============================================================
	//	#	Functional Methods
	//	==============================================================
	public void open() {
		// No server-side flag is kept. Any change to the attribute from outside is also seen by
		// isOpen.
		this.getElement().setAttribute(OPENED, true);
	}
	
	public void close() {
		this.getElement().removeAttribute(OPENED);
	}
	
	public boolean isOpen() {
		return this.getElement().hasAttribute(OPENED);
	}

	public boolean isClosed() {
		return !isOpen();
	}

	public void setHeaderTitle(String headingText) {
		this.title.setText(headingText);
	}
	
	public void setDescription(String description) {
		this.description.setText(description);
	}
	
	/**
	 * The content is exposed as HasComponents, so callers can add or remove children but cannot
	 * replace the main element.
	 */
	public HasComponents getContentSection() {
		return this.content;
	}
	
	public Footer getFooterSection() {
		return this.footerSection;
	}
}
