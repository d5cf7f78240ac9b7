/*
 * Node whose content is text that describes assemblies. Setting content takes the content barrier,
 * rejects binary-only content, installs assemblies from the text, resets the metadata cache and
 * waits for it to reload, then stores the content through the base class. Finally it records the
 * enable state of each removed and each installed assembly on a separate metabase connection.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.Assemblies;
import inform.agent.mtd.Assembly;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AssembliesNode extends BasicNode {

	public AssembliesNode(NodeRecord record) {
		super(record);
	}

	@Override
	public void setContent(byte[] binContent, String dslContent, ModifyNodeArg arg) throws InformException, SQLException {
		// Runs before any assembly work, on the request's own connection.
		MetadataNodeReader.lockContentBarrier(arg.ssContext, getId(), arg.contentStamp, arg.connector.connection());
		
		// Only binary content without text is rejected; if both are null, the call goes on.
		if (dslContent == null && binContent != null)
			throw new InformException("Контент узла [14.0]Сборки должен быть текстовым (передан бинарный)");
		ArrayList<Assembly> installed = new ArrayList<>();
		ArrayList<Assembly> uninstalled = new ArrayList<>();
		// Any failure from installing, waiting or the reported assembly error is wrapped and
		// thrown, so the base setContent is not reached and no content is stored.
		try {
			applyContent(arg.ssHost, dslContent, arg, installed, uninstalled);
		} catch (Exception e) {
			throw InformException.wrap(e);
		}
		
		super.setContent(binContent, dslContent, arg);
		
		// регистрируем состояние включения установленных и снятых сборок
		double enableAt = MtdEngine.getAssemblyStamp();
		try (Connector.Metabase connector = new Connector.Metabase()) {
			for (Assembly a : uninstalled)
				Assemblies.registerAssemblyEnableState(arg.ssContext, connector, a.getAssemblyName(), a.getAssemblyVersion(), 0.0);
			for (Assembly a : installed)
				Assemblies.registerAssemblyEnableState(arg.ssContext, connector, a.getAssemblyName(), a.getAssemblyVersion(), enableAt);
			// A single commit covers all registrations on this new connector, separate from
			// arg.connector.
			connector.commit();
		}
	}
	
	private void applyContent(ServerSideHost ssHost, String dslContent, ModifyNodeArg arg,
			ArrayList<Assembly> installed, ArrayList<Assembly> uninstalled) throws Exception {
		// Устанавливаем сборки по контенту
		arg.needReloadMetadata = Assemblies.install(ssHost, dslContent, installed, uninstalled);
		
		// Сбрасываем кеш и ждём (до 5 секунд) его перезагрузки
		MtdEngine.invalidate();
		int i = 0;
		// Sleeps at most five times, one second each. The count is logged only after two or more
		// waits. After five seconds without a reload it goes on anyway.
		while (i < 5) {
			if (!MtdEngine.wasLoaded()) {
				TimeUnit.SECONDS.sleep(1);
				i++;
			} else {
				if (i > 1)
					Core.logger.info("Ожидание обновления кеша узлов {} раз (секунд)", i);
				break;
			}
		}
		// Raises any error recorded for assemblies during the reload.
		MtdEngine.throwLastAssemblyError();
	}
}
