/*
 * Exercises report export end to end. The pieces are a file persister writing under a temporary
 * folder, and a CSV subclass of the Jasper exporter that fills a compiled JRXML template with two
 * map rows, exports it and hands the bytes to a persister. The synchronous test checks the written
 * file and that bad templates or data raise ReportException without creating output. The
 * asynchronous test holds the data source on a latch to show exportReport returns before filling
 * ends. It then checks that the persister runs with the report user's security context. Every
 * output path lies under a JUnit temporary folder renewed for each test.
 */
package gov.va.med.fw.report;

import static org.junit.Assert.*;

import gov.va.med.fw.model.UserPrincipalImpl;
import gov.va.med.fw.report.data.ReportData;
import gov.va.med.fw.report.jasperreport.AbstractJasperReportExporter;
import gov.va.med.fw.report.jasperreport.data.JasperReportData;
import gov.va.med.fw.security.AuthenticationToken;
import gov.va.med.fw.security.LoginManagerImpl;
import gov.va.med.fw.security.SecurityContext;
import gov.va.med.fw.security.SecurityContextHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextImpl;

public class ReportExportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A CSV exporter, as a caller writes one. */
	static class CsvExporter extends AbstractJasperReportExporter {
		/**
		 * Receives an already filled JasperPrint and writes it as CSV into memory; a JRException
		 * becomes ReportException, the type the synchronous test expects from failing exports.
		 */
		protected ByteArrayOutputStream exportJasperReport(ReportConfiguration config, JasperPrint report)
				throws ReportException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			JRCsvExporter exporter = new JRCsvExporter();
			exporter.setExporterInput(new SimpleExporterInput(report));
			exporter.setExporterOutput(new SimpleWriterExporterOutput(out));
			try {
				exporter.exportReport();
			} catch (JRException e) {
				throw new ReportException("export failed", e);
			}
			return out;
		}
	}

	/** Compiles the test JRXML once. */
	static final ReportTemplate TEMPLATE = new ReportTemplate() {
		// Cached compiled report. TEMPLATE is static and shared by all tests, and the synchronized
		// getter lets the background export and the test thread compile it only once; after a
		// failed compile the field stays null and the next call tries again.
		private Object compiled;

		public synchronized Object getCompiledTemplate(ReportConfiguration config) throws ReportException {
			try {
				if (compiled == null) {
					compiled = JasperCompileManager.compileReport(getClass().getResourceAsStream("/report/rows.jrxml"));
				}
				return compiled;
			} catch (JRException e) {
				throw new ReportException("compile failed", e);
			}
		}
	};

	private ReportConfiguration config(String file) {
		ReportConfiguration config = new ReportConfiguration();
		// The output name is a full path, and the persister test passes sub/out.txt, so the
		// persister has to create the missing sub directory itself.
		config.setReportOutputName(new File(tmp.getRoot(), file).getPath());
		config.setResourceMapping(new HashMap());
		// The synchronous test expects this value as the first line of the CSV, before the row
		// values.
		config.getResourceMapping().put("TITLE", "Rows report");
		return config;
	}

	private static JRDataSource rows() {
		List rows = new ArrayList();
		// Rows are single-entry maps keyed by name, and the export lists alpha before beta.
		rows.add(Collections.singletonMap("name", "alpha"));
		rows.add(Collections.singletonMap("name", "beta"));
		return new JRMapCollectionDataSource(rows);
	}

	private String read(ReportConfiguration config) throws Exception {
		return FileUtils.readFileToString(new File(config.getReportOutputName()), "UTF-8");
	}

	@Test
	public void fileSystemPersisterWritesBytesAndRejectsNulls() throws Exception {
		ReportConfiguration config = config("sub/out.txt");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write("report bytes".getBytes("UTF-8"));
		FileSystemReportPersister persister = new FileSystemReportPersister();
		persister.persist(config, bytes);
		assertEquals("report bytes", read(config));

		ReportConfiguration other = config("none.txt");
		// Each pair nulls one argument. Both must fail with IllegalArgumentException, and the file
		// for other must never appear.
		Object[][] bad = { { null, bytes }, { other, null } };
		for (int i = 0; i < bad.length; i++) {
			try {
				persister.persist((ReportConfiguration) bad[i][0], (ByteArrayOutputStream) bad[i][1]);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
		assertFalse(new File(other.getReportOutputName()).exists());
	}

	@Test
	public void synchronousExportFillsExportsAndPersists() throws Exception {
		CsvExporter exporter = new CsvExporter();
		// Without a persister afterPropertiesSet rejects the exporter, so the persister has to be
		// set before it is called.
		try {
			exporter.afterPropertiesSet();
			fail("a persister is required");
		} catch (IllegalArgumentException expected) {
		}
		exporter.setReportPersister(new FileSystemReportPersister());
		exporter.afterPropertiesSet();
		ReportConfiguration config = config("sync.csv");
		exporter.exportReport(config, new JasperReportData(rows()), TEMPLATE);
		// Carriage returns are removed so the check holds whichever line ending the CSV exporter
		// writes.
		assertEquals("Rows report\nalpha\nbeta\n", read(config).replace("\r", ""));

		ReportTemplate wrongTemplate = new ReportTemplate() {
			public Object getCompiledTemplate(ReportConfiguration c) {
				return "not compiled";
			}
		};
		ReportData wrongData = new ReportData() {
		};
		// Three failing cases: a template returning a String instead of a compiled report, data
		// that is not Jasper data, and Jasper data with a null source. Each must raise
		// ReportException and leave no bad.csv behind.
		Object[][] bad = { { new JasperReportData(rows()), wrongTemplate }, { wrongData, TEMPLATE },
				{ new JasperReportData(null), TEMPLATE } };
		for (int i = 0; i < bad.length; i++) {
			try {
				exporter.exportReport(config("bad.csv"), (ReportData) bad[i][0], (ReportTemplate) bad[i][1]);
				fail();
			} catch (ReportException expected) {
			}
		}
		assertFalse(new File(tmp.getRoot(), "bad.csv").exists());
	}

	@Test
	public void asynchronousExportPersistsUnderReportUser() throws Exception {
		// gate holds the fill until the test has checked the early return. done signals that the
		// persister ran on the other thread. seen carries the user with roles and the CSV text
		// back.
		final CountDownLatch gate = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(1);
		final String[] seen = new String[2];
		CsvExporter exporter = new CsvExporter();
		exporter.setAsynchronous(true);
		exporter.setReportPersister(new ReportPersister() {
			public void persist(ReportConfiguration config, ByteArrayOutputStream stream) {
				SecurityContext sc = SecurityContextHelper.getSecurityContext();
				seen[0] = sc.getUserPrincipal().getName() + Arrays.asList(sc.getRolesAsStrings());
				seen[1] = stream.toString();
				done.countDown();
			}
		});
		// Asynchronous mode also needs a login manager, so afterPropertiesSet fails until one is
		// set.
		try {
			exporter.afterPropertiesSet();
			fail("a login manager is required");
		} catch (IllegalArgumentException expected) {
		}
		LoginManagerImpl loginManager = new LoginManagerImpl();
		loginManager.setContext(SecurityContextImpl.class);
		// Grants ROLE_REPORT to any principal, so the persister should see the report user's name
		// followed by [ROLE_REPORT].
		loginManager.setAuthenticationManager(new AuthenticationManager() {
			public Authentication authenticate(Authentication auth) {
				return new AuthenticationToken(auth.getPrincipal(), auth.getCredentials(),
						AuthorityUtils.createAuthorityList("ROLE_REPORT"));
			}
		});
		exporter.setLoginManager(loginManager);
		exporter.afterPropertiesSet();

		final JRDataSource rows = rows();
		// Wraps the row source so that every next() first waits for gate; the fill cannot end
		// while the test still holds the gate closed.
		JRDataSource gated = new JRDataSource() {
			public boolean next() throws JRException {
				try {
					gate.await();
				} catch (InterruptedException e) {
					throw new JRException(e);
				}
				return rows.next();
			}

			public Object getFieldValue(JRField field) throws JRException {
				return rows.getFieldValue(field);
			}
		};
		ReportConfiguration config = config("async.csv");
		config.setReportUser(new UserPrincipalImpl("reportUser", "secret"));
		exporter.exportReport(config, new JasperReportData(gated), TEMPLATE);
		// seen[1] is still null because the fill waits on gate, which shows exportReport handed
		// the work to another thread and returned.
		assertNull("returned before the fill finished", seen[1]);
		gate.countDown();
		// Waits up to 30 seconds for the background fill, export and persist; the user check
		// relies on the login done on that thread.
		assertTrue(done.await(30, TimeUnit.SECONDS));
		assertEquals("reportUser[ROLE_REPORT]", seen[0]);
		assertTrue(seen[1].contains("beta"));
	}
}
