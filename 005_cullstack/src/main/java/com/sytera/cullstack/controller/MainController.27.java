package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CopyNames;
import com.sytera.cullstack.service.LocalCopy;
import com.sytera.cullstack.service.MobileDeviceFile;
import com.sytera.cullstack.service.MobileDevices;
import com.sytera.cullstack.service.PhotosService;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.service.TransferLedger;
import com.sytera.cullstack.service.Transfers;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import javafx.application.Platform;

public final class MainController implements CellHost {

	final FileActions fileActions = new FileActions(this);

	enum ConflictAction { SKIP, OVERWRITE, KEEP_BOTH, CANCEL }
	record ConflictResult(ConflictAction action, boolean applyToAll) {}

	record TransferConflictCtx(AtomicReference<ConflictAction> remembered, Object lock, AtomicBoolean cancelAll,
			AtomicInteger skippedCount, int total, AtomicInteger processed, FileOpProgressDialog progress,
			boolean explicit, Set<String> createdDests, Map<FileItem, long[]> folderStats, TransferLedger ledger,
			AtomicInteger depth, Map<String, List<FileItem>> listings, AtomicInteger row, AtomicLong rowBytes) {}

	/**
	 * Copies ({@code copy} = true) or moves one item into a local folder or a
	 * remote destination, asking what to do when the name already exists.
	 * Returns false when the item was skipped or not fully transferred.
	 */
	boolean transferOne(FileItem it, File target, RemoteDest remoteDest,
			boolean copy, TransferConflictCtx ctx) throws Exception {
		if (ctx.cancelAll.get()) return false;

		// The item already sits directly in the destination folder: a move is
		// a no-op; an explicit copy asks as if the name were taken, any other
		// copy gets a free name.
		String newName = null;
		boolean sameRowOverwrite = false;
		if (it.isRemote() && remoteDest != null
				&& it.getSource() == remoteDest.source()
				&& it.getProfileId() != null && it.getProfileId().equals(remoteDest.profileId())
				&& RemoteBackends.isDirectlyIn(remotePathOf(it), remoteDest.path())) {
			// A move into the folder the item already sits in does nothing and reports not
			// transferred.
			if (!copy) return false;
			if (ctx.explicit) sameRowOverwrite = true;
			else newName = CopyNames.next(it.getName(), it.isDirectory(),
					remoteSiblingNames(remoteDest));
		}

		// Either the free name chosen above or the item's own name. KEEP_BOTH below can still
		// replace it.
		String effectiveName = newName != null ? newName : it.getName();
		// False once an existing target was overwritten; then no undo is registered.
		boolean canUndo = true;

		boolean photosDst = remoteDest != null
				&& remoteDest.source() == FileItem.Source.PHOTOS;

		// newName is already a free name, so nothing can clash with it. Photos destinations skip
		// the name check because their duplicates are handled in the Photos branch.
		if (newName == null && !photosDst) {
			boolean exists = false;
			try {
				if (target != null) {
					exists = new File(target, effectiveName).exists();
				} else if (remoteDest != null) {
					RemoteAdapter ra = adapterFor(remoteDest.source(),
							remoteDest.profileId());
					exists = ra != null && ra.exists(
							(remoteDest.path() + "/" + effectiveName).replaceAll("/+", "/"));
				}
			} catch (Exception e) {
				// A failed existence check counts as no conflict, so the transfer goes ahead
				// without asking.
				exists = false;
			}
			if (sameRowOverwrite) exists = true;

			if (exists) {
				ConflictAction action;
				// One lock serialises prompts across concurrent workers. A choice that "applies to
				// all", made by one worker, is then seen by the next worker that waits here,
				// instead of that worker showing its own dialog.
				synchronized (ctx.lock) {
					// In the same-folder case the target is the source item itself. A remembered
					// OVERWRITE is not reused there, so that item always gets its own prompt.
					if (ctx.remembered.get() != null && !(sameRowOverwrite
							&& ctx.remembered.get() == ConflictAction.OVERWRITE)) {
						action = ctx.remembered.get();
					} else {
						CompletableFuture<ConflictResult> f = new CompletableFuture<>();
						final String name = effectiveName;
						// Other items left after this one, e.g. total 5, processed 2 gives 5 - 2 -
						// 1 = 2. A folder, or any item inside one (depth > 0), reports at least 1,
						// because its children are not counted in total.
						int stillToProcess = Math.max(
							(it.isDirectory() || ctx.depth.get() > 0) ? 1 : 0,
							ctx.total - ctx.processed.get() - 1);
						final boolean listContext = sameRowOverwrite;
						// The dialog runs on the FX thread while this worker blocks on f.get(). If
						// transferOne ever ran on the FX thread itself, the queued prompt could
						// never run and the transfer would hang.
						Platform.runLater(() -> {
							ctx.progress.pauseForDialog();
							ConflictResult r = promptConflict(name, stillToProcess, listContext);
							ctx.progress.resumeAfterDialog();
							f.complete(r);
						});
						try {
							ConflictResult result = f.get();
							if (result.applyToAll()) {
								ctx.remembered.set(result.action());
							}
							action = result.action();
						} catch (Exception e) {
							action = ConflictAction.CANCEL;
						}
					}
				}

				if (action == ConflictAction.CANCEL) {
					ctx.cancelAll.set(true);
					return false;
				}
				if (action == ConflictAction.SKIP) {
					ctx.skippedCount.incrementAndGet();
					return false;
				}
				if (action == ConflictAction.KEEP_BOTH) {
					effectiveName = uniqueLeaf(target, remoteDest,
							effectiveName, it.isDirectory());
				} else {
					// OVERWRITE deletes the existing file at the target so the
					// following upload/download/move replaces it.
					canUndo = false;
					// An existing folder is never deleted. OVERWRITE on a folder merges into it
					// child by child.
					if (!it.isDirectory()) {
						try {
							if (target != null) {
								new File(target, effectiveName).delete();
							} else if (remoteDest != null) {
								RemoteAdapter ra = adapterFor(remoteDest.source(),
										remoteDest.profileId());
								String p = (remoteDest.path() + "/" + effectiveName)
										.replaceAll("/+", "/");
								if (ra != null) ra.deleteFile(p);
							}
						} catch (IOException ignore) { /* best-effort */ }
					}
				}
			}
		}

		// Same backend and same profile: the server copies or moves the item itself, with no bytes
		// passing through here. WebDAV folders need the trailing slash on the destination path.
		if (remoteDest != null && it.isRemote()
				&& it.getSource() == remoteDest.source()
				&& it.getProfileId() != null
				&& it.getProfileId().equals(remoteDest.profileId())) {
			RemoteAdapter sra = adapterFor(remoteDest.source(), remoteDest.profileId());
			if (sra != null) {
				String srcPath = remotePathOf(it);
				String destPath = (remoteDest.path() + "/" + effectiveName)
						.replaceAll("/+", "/");
				String destTrailing = destPath
						+ (it.isDirectory() && it.isWebDAV() ? "/" : "");
				// A server-side copy registers no undo; only the move below does.
				if (copy) {
					// SFTP folders are not copied server-side. They fall through to the recursive
					// copy below.
					if (!it.isSFTP() || !it.isDirectory()) {
						sra.copyFile(srcPath, destTrailing);
						carryServerSide(it, remoteDest, destPath, true, ctx, effectiveName);
						// stats[0] is bytes and stats[1] is files. A server-side folder copy gives
						// its children no rows, so the whole folder is credited here at once.
						long[] stats = it.isDirectory() ? ctx.folderStats.get(it) : null;
						if (stats != null) {
							ctx.progress.addDoneFiles((int) Math.max(0, stats[1]));
							ctx.progress.addDoneBytes(Math.max(0, stats[0]));
						}
						return true;
					}
				} else {
					sra.moveFile(srcPath, destTrailing);
					carryServerSide(it, remoteDest, destPath, false, ctx, effectiveName);
					if (canUndo) {
						String sp = srcPath + (it.isDirectory() && it.isWebDAV() ? "/" : "");
						undoable(ctx, effectiveName, TransferLedger.Kind.FILE,
								() -> sra.moveFile(destTrailing, sp));
					}
					return true;
				}
			}
		}

		if (it.isDirectory()) {
			File localDirFile = null;
			RemoteDest newRemoteDest = null;
			RemoteDest photosFolderDest = null;
			// List the children before the destination folder is created.
			List<FileItem> children = listChildren(it);

			if (target != null) {
				localDirFile = new File(target, effectiveName);
				// mkdirs returns false for a folder that already exists. That is only an error
				// when no folder is there afterwards.
				boolean created = localDirFile.mkdirs();
				if (!created && !localDirFile.isDirectory()) {
					throw new IOException(Messages.t("error.create_folder", localDirFile.getAbsolutePath()));
				}
				// This key must match isCreatedByThisTransfer: the absolute path for local
				// folders, and source:profile:path for remote ones.
				ctx.createdDests.add(localDirFile.getAbsolutePath());
				// Only undo a folder this transfer made; an existing one is left alone.
				final File mine = localDirFile;
				if (created) undoable(ctx, effectiveName, TransferLedger.Kind.FOLDER,
						() -> removeIfMade(mine, true));
			} else if (photosDst) {
				// A folder with subfolders becomes a Photos folder, holding an
				// album for this level's media if it has any; a folder without
				// subfolders becomes an album. An album or smart album
				// destination takes the media directly.
				String leaf = photosLeafSegment(remoteDest.path());
				String leafKind = photosKindOf(leaf);
				if ("album".equals(leafKind) || "smart".equals(leafKind)) {
					newRemoteDest = remoteDest; // can't create inside one
				} else {
					String parentId = "folder".equals(leafKind)
							? photosIdOf(leaf) : null;
					PhotosService svc = PhotosService.getShared();
					boolean hasSub = children.stream().anyMatch(c ->
						c.isDirectory() && !c.isParentNav());
					boolean hasImages = children.stream().anyMatch(c ->
						!c.isDirectory() && (c.isImage() || c.isVideo()));
					String scope = remoteDest.profileId();
					// A folder with subfolders but no images or videos gets no album.
					// newRemoteDest stays null, so its files are skipped below.
					if (hasSub) {
						String nestedId = svc.createFolder(effectiveName, parentId);
						if (nestedId == null) throw new IOException(
							Messages.t("error.photos_no_folder", effectiveName));
						photosFolderDest = new RemoteDest(FileItem.Source.PHOTOS, scope,
							"/c|folder~" + nestedId);
						if (hasImages) {
							String albumId = svc.createAlbum(effectiveName, nestedId);
							if (albumId == null) throw new IOException(
								Messages.t("error.photos_no_album", effectiveName));
							newRemoteDest = new RemoteDest(FileItem.Source.PHOTOS, scope,
								"/c|album~" + albumId);
						}
					} else {
						String newId = svc.createAlbum(effectiveName, parentId);
						if (newId == null) throw new IOException(
							Messages.t("error.photos_no_album", effectiveName));
						newRemoteDest = new RemoteDest(FileItem.Source.PHOTOS, scope,
							"/c|album~" + newId);
					}
				}
			} else if (remoteDest != null) {
				String newPath = (remoteDest.path() + "/" + effectiveName)
						.replaceAll("/+", "/");
				newRemoteDest = new RemoteDest(remoteDest.source(),
						remoteDest.profileId(), newPath);
				boolean created = createRemoteFolderIfMissing(newRemoteDest);
				ctx.createdDests.add(remoteDest.source() + ":" + remoteDest.profileId() + ":" + newPath);
				if (created) {
					// Only undo a folder this transfer created; an existing one is left alone.
					final RemoteDest undoTgt = newRemoteDest;
					undoable(ctx, effectiveName, TransferLedger.Kind.FOLDER,
							() -> removeRemoteFolderIfEmpty(undoTgt));
				}
			}

			boolean folderComplete = true;
			// Skipped children are credited to the progress totals only when the folder's totals
			// were computed in advance.
			boolean folderKnown = ctx.folderStats.containsKey(it);
			// Decremented in finally, so nested conflict prompts see depth > 0 only while inside a
			// folder.
			ctx.depth.incrementAndGet();
			try {
				for (FileItem child : children) {
					if (child.isParentNav() || child.isHeader()) continue;
					// Skip a folder this transfer created itself, so a copy into
					// its own tree doesn't copy itself again.
					if (isCreatedByThisTransfer(child, ctx)) continue;
					// A Photos destination takes only images and videos: skip
					// other files and mark the folder incomplete so a move keeps
					// the source folder.
					if (photosDst && !child.isDirectory()
							&& !(child.isImage() || child.isVideo())) {
						folderComplete = false;
						ctx.skippedCount.incrementAndGet();
						if (folderKnown) {
							ctx.progress.addDoneFiles(1);
							long csz;
							try { csz = Math.max(0, child.getSize()); }
							catch (Exception ex) { csz = 0; }
							ctx.progress.addDoneBytes(csz);
						}
						continue;
					}
					if (ctx.cancelAll.get() || ctx.progress.isCancelled()) {
						folderComplete = false;
						break;
					}
					// Subfolders go to the Photos folder created above when
					// there is one; everything else to the new folder or album.
					RemoteDest childDest = (photosFolderDest != null && child.isDirectory())
							? photosFolderDest : newRemoteDest;
					// No album to hold the files: skip them, folder incomplete.
					if (photosDst && childDest == null) {
						folderComplete = false;
						continue;
					}
					// Files get their own progress row; folders are counted
					// through their children.
					long childSize = 0;
					int row = -1;
					if (!child.isDirectory()) {
						try { childSize = Math.max(0, child.getSize()); }
						catch (Exception ignore) { childSize = 0; }
						row = ctx.progress.beginFile(child.getName(), childSize);
						ctx.row.set(row);
						ctx.rowBytes.set(0);
					}
					boolean childLanded = false;
					try {
						// Children are always copied, even on a move. The source folder is deleted
						// as a whole later, once it is known to be complete.
						if (!transferOne(child, localDirFile, childDest, true, ctx)) {
							folderComplete = false;
						}
						// Set even when the child returned false (skipped). Such a row is still
						// credited as done. Only a thrown exception leaves the row uncredited.
						childLanded = true;
					} finally {
						if (row >= 0) {
							// Credit the row's bytes only when the call finished
							// without throwing and the folder's totals are known.
							boolean landed = folderKnown && childLanded;
							ctx.progress.endFile(row, landed ? childSize : 0, landed);
						}
					}
				}
			} finally {
				ctx.depth.decrementAndGet();
			}

			// Only a clean, uncancelled, fully-transferred folder has its
			// source deleted on a move. A cancelled or partial transfer keeps
			// the source.
			boolean folderOk = folderComplete
					&& !ctx.cancelAll.get() && !ctx.progress.isCancelled();
			// Photos destinations have no destination key, so this is null for them.
			String destKey = localDirFile != null ? StableKey.of(localDirFile)
					: (!photosDst && newRemoteDest != null
							? keyOf(newRemoteDest, null) : null);
			if (!copy && folderOk) {
				// Delete the source folder once the transfer is committed.
				whenCommitted(ctx, it.getName(), () -> {
					final String sk = StableKey.of(it);
					releaseKeys(sk, destKey, true, () -> deleteRecursively(it));
				});
			}
			return folderOk;
		}

		if (it.isLocal() && target != null && it.getLocalFile() != null) {
			File dst = new File(target, effectiveName);
			Path from = it.getLocalFile().toPath();
			Path to = dst.toPath();
			if (copy) {
				if (canUndo) undoable(ctx, effectiveName, TransferLedger.Kind.FILE,
						() -> { Files.deleteIfExists(to); forgetLanded(StableKey.of(dst)); });
				// Chunked copy that reports progress to the row and checks Stop.
				LocalCopy.copyFile(it.getLocalFile(), dst,
						n -> reportRow(ctx, n), stopOf(ctx));
				// Check the copy against the source.
				verifyLocalCopy(it.getLocalFile(), dst);
				RatingsStore.get().carryLocal(it.getLocalFile(), dst, false);
			} else {
				// REPLACE_EXISTING covers a target that survived the best-effort delete, or one
				// the failed existence check missed.
				Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
				RatingsStore.get().carryLocal(it.getLocalFile(), dst, true);
				if (canUndo) undoable(ctx, effectiveName, TransferLedger.Kind.FILE,
						() -> moveBack(dst, it.getLocalFile()));
			}
			return true;
		}

		if (it.isRemote() && target != null) {
			File dst = new File(target, effectiveName);
			if (canUndo) undoable(ctx, effectiveName, TransferLedger.Kind.FILE,
					() -> { Files.deleteIfExists(dst.toPath()); forgetLanded(StableKey.of(dst)); });
			rowBusy(ctx);
			// The growing .part file drives the row's progress during the download.
			try (AutoCloseable poll = watchRowGrowth(ctx, Transfers.partFileFor(dst))) {
				downloadOne(it, dst, stopOf(ctx));
			}
			// Verify before the remote source is deleted on a move.
			verifyTransferredSize(it, dst);
			// Credit the final length in case the watcher missed some bytes.
			reportRow(ctx, Math.max(0, dst.length()));
			// The lambda deletes the remote source. It is handed to carryLanded together with the
			// copy flag.
			carryLanded(ctx, it, StableKey.of(dst), copy,
					() -> deleteRemoteFile(it));
			// Take the file's companion files along with it.
			carryCompanions(it, target, null, effectiveName, copy, ctx);
			return true;
		}

		if (photosDst) {
			// Photos destination: assets already in the library are added to
			// the target album; anything else is imported.
			String photosDstLeaf = photosLeafSegment(remoteDest.path());
			String photosDstKind = photosKindOf(photosDstLeaf);
			String targetAlbumId = "album".equals(photosDstKind)
					? photosIdOf(photosDstLeaf) : null;
			if (it.isPhotos() && !it.isDirectory()) {
				PhotosService svc = PhotosService.getShared();
				if (targetAlbumId != null && !svc.albumContains(targetAlbumId, it.getPhotosAssetId())) {
					// Add the existing asset to the target album.
					if (svc.addToAlbum(targetAlbumId, java.util.List.of(it.getPhotosAssetId())) < 0) {
						throw new IOException(Messages.t("error.photos_no_add", it.getName()));
					}
					// A move also takes the asset out of its previous album.
					String src = it.getPhotosParentAlbum();
					if (!copy && src != null && !src.equals(targetAlbumId))
						svc.removeFromAlbum(src, java.util.List.of(it.getPhotosAssetId()));
					return true;
				}
				// Already in the target (or no album to add to): an explicit
				// copy asks, and keep-both duplicates the asset.
				if (copy && ctx.explicit) {
					ConflictAction action;
					synchronized (ctx.lock) {
						// Photos assets cannot be overwritten, so a remembered OVERWRITE is never
						// reused here. The user is asked instead.
						if (ctx.remembered.get() != null && ctx.remembered.get() != ConflictAction.OVERWRITE) {
							action = ctx.remembered.get();
						} else {
							CompletableFuture<ConflictResult> f = new CompletableFuture<>();
							final String name = it.getName();
							int stillToProcess = Math.max(ctx.depth.get() > 0 ? 1 : 0, ctx.total - ctx.processed.get() - 1);
							Platform.runLater(() -> {
								ctx.progress.pauseForDialog();
								ConflictResult r = promptConflict(name, stillToProcess, true);
								ctx.progress.resumeAfterDialog();
								f.complete(r);
							});
							try {
								ConflictResult result = f.get();
								if (result.applyToAll()) {
									ctx.remembered.set(result.action());
								}
								action = result.action();
							} catch (Exception e) {
								action = ConflictAction.CANCEL;
							}
						}
					}
					if (action == ConflictAction.CANCEL) {
						ctx.cancelAll.set(true);
						return false;
					}
					// Anything other than CANCEL or KEEP_BOTH, including OVERWRITE, counts as a
					// skip.
					if (action != ConflictAction.KEEP_BOTH) {
						ctx.skippedCount.incrementAndGet();
						return false;
					}
					fileActions.duplicatePhotosAsset(it);
					return true;
				}
				// A non-explicit copy, or a move, of an asset already in the target does nothing
				// and counts as not transferred.
				return false;
			}

			File dlTmp = null;
			File dlSource;
			if (it.isLocal() && it.getLocalFile() != null) {
				dlSource = it.getLocalFile();
			} else {
				// The temp name ends with the item's name, so its extension is kept for the
				// import.
				dlTmp = File.createTempFile("photos-import-", "-" + effectiveName);
				downloadOne(it, dlTmp, stopOf(ctx));
				// Verify the staged download before it is imported into Photos.
				verifyTransferredSize(it, dlTmp);
				dlSource = dlTmp;
			}
			String landedAsset;
			try {
				rowBusy(ctx);
				java.util.List<String> ids = PhotosService.getShared()
						.importFiles(java.util.List.of(dlSource));
				// An empty id list means Photos took nothing. That is raised as an error.
				String assetId = ids.isEmpty() ? null : ids.get(0);
				if (assetId == null) {
					throw new IOException(Messages.t("error.photos_no_accept", it.getName()));
				}
				// The import reports no byte counts, so credit what was staged.
				reportRow(ctx, Math.max(0, dlSource.length()));
				if (targetAlbumId != null) {
					PhotosService.getShared().addToAlbum(targetAlbumId,
							java.util.List.of(assetId));
				}
				landedAsset = "photos:" + assetId;
			} finally {
				// The staged copy is removed whether or not the import succeeded.
				if (dlTmp != null) dlTmp.delete();
			}
			carryLanded(ctx, it, landedAsset, copy, () -> {
				if (it.isLocal() && it.getLocalFile() != null) {
					File src = it.getLocalFile();
					if (!src.delete() && src.exists()) throw new IOException(src.getAbsolutePath());
				} else {
					deleteRemoteFile(it);
				}
			});
			return true;
		}

		if (it.isLocal() && remoteDest != null && it.getLocalFile() != null) {
			String destPath = (remoteDest.path() + "/" + effectiveName)
					.replaceAll("/+", "/");
			if (canUndo) undoable(ctx, effectiveName, TransferLedger.Kind.FILE,
					() -> { deleteRemoteIfPresent(remoteDest, destPath);
							forgetLanded(keyOf(remoteDest, destPath)); });
			rowBusy(ctx);
			uploadOne(it.getLocalFile(), remoteDest, destPath);
			// Credit the uploaded size to the row.
			reportRow(ctx, Math.max(0, it.getLocalFile().length()));
			verifyUploadedSize(it.getLocalFile(), remoteDest, destPath);
			final File src = it.getLocalFile();
			carryLanded(ctx, it, keyOf(remoteDest, destPath), copy, () -> {
				if (!src.delete() && src.exists()) throw new IOException(src.getAbsolutePath());
			});
			// Take the file's companion files along with it.
			carryCompanions(it, null, remoteDest, effectiveName, copy, ctx);
			return true;
		}

		if (it.isRemote() && remoteDest != null) {
			String destPath = (remoteDest.path() + "/" + effectiveName)
					.replaceAll("/+", "/");
			// Remote to remote goes through a local temp file.
			File tmp = File.createTempFile("xfer-", ".bin");
			if (canUndo) undoable(ctx, effectiveName, TransferLedger.Kind.FILE,
					() -> { deleteRemoteIfPresent(remoteDest, destPath);
							forgetLanded(keyOf(remoteDest, destPath)); });
			try {
				rowBusy(ctx);
				downloadOne(it, tmp, stopOf(ctx));
				verifyTransferredSize(it, tmp);
				uploadOne(tmp, remoteDest, destPath);
				reportRow(ctx, Math.max(0, tmp.length()));
				verifyUploadedSize(tmp, remoteDest, destPath);
			} finally {
				tmp.delete();
			}
			carryLanded(ctx, it, keyOf(remoteDest, destPath), copy,
					() -> deleteRemoteFile(it));
			carryCompanions(it, null, remoteDest, effectiveName, copy, ctx);
			return true;
		}

		// Reached only when no source and destination combination above applies.
		throw new IllegalStateException("no destination resolved for " + it.getName());
	}

	/**
	 * True if a folder this transfer already created matches the source item,
	 * so it shouldn't be treated as user content by the enclosing folder's
	 * child loop (tree-in-self). Compares by absolute path (local) or by
	 * source+profile+stripped remote path. Empty set ⇒ always false.
	 */
	private static boolean isCreatedByThisTransfer(FileItem item,
			TransferConflictCtx ctx) {
		// Only folders are recorded, so files never match. An empty set also skips the path
		// lookups.
		if (!item.isDirectory() || ctx.createdDests.isEmpty()) return false;
		if (item.isLocal() && item.getLocalFile() != null) {
			return ctx.createdDests.contains(item.getLocalFile().getAbsolutePath());
		}
		String p = remotePathOf(item);
		if (p == null) return false;
		return ctx.createdDests.contains(item.getSource() + ":"
				+ item.getProfileId() + ":" + stripTrailingSlash(p));
	}

	/**
	 * A free name at the transfer destination, based on {@code name}, for
	 * KEEP_BOTH — scanning the siblings actually on disk / on the remote.
	 */
	private String uniqueLeaf(File target, RemoteDest remoteDest, String name,
			boolean folder) {
		List<String> siblings;
		if (target != null) {
			// list() returns null when the target is not a readable folder. That is treated as
			// having no siblings.
			String[] names = target.list();
			siblings = names == null ? List.of() : Arrays.asList(names);
		} else {
			siblings = remoteSiblingNames(remoteDest);
		}
		return CopyNames.next(name, folder, siblings);
	}

	/**
	 * The names currently in a remote destination folder, for
	 * {@link CopyNames#next}. Returns an empty list if it can't be listed.
	 */
	private List<String> remoteSiblingNames(RemoteDest remoteDest) {
		try {
			RemoteAdapter ra = remoteDest == null ? null
					: adapterFor(remoteDest.source(), remoteDest.profileId());
			if (ra == null) return List.of();
			List<String> names = new ArrayList<>();
			for (FileItem kid : ra.listFiles(remoteDest.path())) {
				if (kid.getName() != null) names.add(kid.getName());
			}
			return names;
		} catch (Exception e) {
			return List.of();
		}
	}

	/** The plain remote path of an item (empty if it has none). */
	static String remotePathOf(FileItem it) {
		String p = RemoteBackends.pathOf(it);
		return p == null ? "" : p;
	}

	private List<FileItem> listChildren(FileItem folder) throws Exception {
		if (folder.isLocal() && folder.getLocalFile() != null) {
			File[] kids = folder.getLocalFile().listFiles();
			List<FileItem> out = new ArrayList<>();
			if (kids != null) for (File k : kids) out.add(FileItem.ofLocal(k));
			return out;
		}
		if (folder.isMobile()) {
			List<FileItem> out = new ArrayList<>();
			for (MobileDeviceFile k : MobileDevices.get().listFiles(folder.getProfileId(), folder.getMobilePath())) {
				out.add(FileItem.ofMobile(k.name(), k.path(), k.isDirectory(),
					k.size(), k.lastModified(), folder.getProfileId()));
			}
			return out;
		}
		if (folder.isPhotos() && folder.isDirectory()) {
			// A Photos folder lists its albums; an album lists its assets.
			PhotosService ps = PhotosService.getShared();
			String id = folder.getPhotosAssetId();
			// A Photos folder or album without an id lists as empty.
			if (id == null || id.isBlank()) return List.of();
			return folder.isPhotosFolder()
					? ps.listAlbums(id)
					: ps.listAlbumAssets(id, Integer.MAX_VALUE, 0);
		}
		RemoteAdapter adapter = adapterFor(folder);
		return adapter != null ? adapter.listFiles(RemoteBackends.pathOf(folder)) : List.of();
	}

	/**
	 * Create a remote folder only if one doesn't already exist at the path.
	 * Returns true only when the folder was created here. Servers differ in
	 * how they answer a create on an existing folder, so a failure whose
	 * message reads like "already exists" (405, conflict) counts as not
	 * created instead of an error.
	 */
	private boolean createRemoteFolderIfMissing(RemoteDest dest) throws Exception {
		try {
			RemoteAdapter adapter = adapterFor(dest.source(), dest.profileId());
			if (adapter == null) return false;
			// An existing folder returns false, so no undo is registered that could remove a
			// folder this transfer did not make.
			if (adapter.exists(dest.path())) return false;
			adapter.createFolder(dest.path());
			return true;
		} catch (Exception e) {
			// String.valueOf turns a null message into "null", so the checks below never throw.
			String msg = String.valueOf(e.getMessage()).toLowerCase();
			boolean alreadyExists = msg.contains("405") || msg.contains("already exists")
					|| msg.contains("conflict") || msg.contains("path/conflict");
			if (alreadyExists) return false;
			throw e;
		}
	}

}
