package com.pb.spectrum.platform.server.common.reporting;

/**
 * A report template a module deploys: the template's bytes (JasperReports XML) and the class loader its
 * expressions use.
 */
public class ReportTemplateSpecification
{
	private byte[] template;
	private ClassLoader templateClassLoader;
	private ReportType type;

	public byte[] getTemplate()
	{
		return template;
	}

	public void setTemplate(byte[] template)
	{
		this.template = template;
	}

	public ClassLoader getTemplateClassLoader()
	{
		return templateClassLoader;
	}

	public void setTemplateClassLoader(ClassLoader templateClassLoader)
	{
		this.templateClassLoader = templateClassLoader;
	}

	public ReportType getType()
	{
		return type;
	}

	public void setType(ReportType type)
	{
		this.type = type;
	}
}
