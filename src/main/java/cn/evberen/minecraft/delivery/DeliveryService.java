/*
 * Delivers an order's stored reward commands one step at a time and records each outcome in the
 * order store. deliver takes a per-order in-memory lock, then processOrder checks the order and
 * its steps and claims the first pending step through a store compare-and-set.
 * dispatchOnMainThread runs that step on the server main thread, and persistDispatchResult writes
 * the result from an async task and loops back into processOrder for the next step. Every outcome
 * goes through finish, which releases the lock and reports to the callback, so the lock is held
 * across all steps of one run.
 */
package cn.evberen.minecraft.delivery;

import cn.evberen.minecraft.gift.CommandRunner;
import cn.evberen.minecraft.storage.DeliveryRecord;
import cn.evberen.minecraft.storage.DeliveryStatus;
import cn.evberen.minecraft.storage.OrderStatus;
import cn.evberen.minecraft.storage.OrderStore;
import cn.evberen.minecraft.storage.PaymentOrder;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class DeliveryService {
    private final Plugin plugin;
    private final OrderStore storage;
    /**
     * Ids of orders with a delivery run in progress in this process. add returns false for a
     * duplicate, which is how deliver refuses a second concurrent run; only finish removes an id,
     * so every path after a successful add must end in finish or the order stays locked.
     */
    private final Set<String> inFlightOrders =
            Collections.synchronizedSet(new HashSet<String>());

    public DeliveryService(Plugin plugin, OrderStore storage) {
        if (plugin == null || storage == null) {
            throw new IllegalArgumentException("plugin and storage are required");
        }
        this.plugin = plugin;
        this.storage = storage;
    }

    /**
     * Passes a fixed reason tag to the store and returns the store's count unchanged; what counts
     * as recovered is decided by OrderStore.
     */
    public int countRestartsDuringCommand() {
        return storage.recoverExecutingCommands("SERVER_RESTART_DURING_COMMAND");
    }

    public void deliver(final String orderId, final ResultCallback callback) {
        // A rejected duplicate calls notifyCallback directly, not finish, because finish would
        // remove the id that the running delivery still holds.
        if (!inFlightOrders.add(orderId)) {
            notifyCallback(callback, new DeliveryResult(
                    orderId, DeliveryResult.ResultState.NOT_READY, "DELIVERY_ALREADY_RUNNING"));
            return;
        }
        processOrder(orderId, callback);
    }

    /**
     * Entered first from deliver and then again from persistDispatchResult's async task after each
     * accepted step, so one order's steps run strictly one after another.
     */
    private void processOrder(final String orderId, final ResultCallback callback) {
        try {
            Optional<PaymentOrder> optionalOrder = storage.findOrder(orderId);
            List<DeliveryRecord> steps = storage.findDeliveryRecords(orderId);
            // The order must exist, be in DELIVERING status and have at least one delivery record;
            // otherwise nothing is claimed and the run ends as NOT_READY.
            if (!optionalOrder.isPresent()
                    || optionalOrder.get().getStatus() != OrderStatus.DELIVERING
                    || steps.isEmpty()) {
                finish(callback, new DeliveryResult(orderId,
                        DeliveryResult.ResultState.NOT_READY, "ORDER_NOT_CLAIMED"));
                return;
            }

            DeliveryRecord nextPending = null;
            // Steps are scanned in the order findDeliveryRecords returns them, and any UNKNOWN,
            // FAILED or EXECUTING step stops the whole order even if it comes after a pending one.
            // Example: statuses [SUCCESS, PENDING, FAILED] give FAILED with reason COMMAND_FAILED,
            // and nothing is dispatched.
            for (DeliveryRecord step : steps) {
                if (step.getStatus() == DeliveryStatus.UNKNOWN) {
                    finish(callback, new DeliveryResult(
                            orderId, DeliveryResult.ResultState.UNKNOWN, "MANUAL_REVIEW_REQUIRED"));
                    return;
                }
                if (step.getStatus() == DeliveryStatus.FAILED) {
                    finish(callback, new DeliveryResult(
                            orderId, DeliveryResult.ResultState.FAILED, "COMMAND_FAILED"));
                    return;
                }
                if (step.getStatus() == DeliveryStatus.EXECUTING) {
                    finish(callback, new DeliveryResult(orderId, DeliveryResult.ResultState.UNKNOWN,
                            "COMMAND_ALREADY_EXECUTING"));
                    return;
                }
                if (nextPending == null && step.getStatus() == DeliveryStatus.PENDING) {
                    nextPending = step;
                }
            }

            // With no blocking step and no PENDING step, every step is in some other status, such
            // as SUCCESS, so the order is reported finished.
            if (nextPending == null) {
                finish(callback, new DeliveryResult(orderId,
                        DeliveryResult.ResultState.FINISHED, "ALL_COMMANDS_SUCCEEDED"));
                return;
            }
            // Claim the pending command before dispatching it
            if (!storage.startCommand(orderId, nextPending.getCommandIndex())) {
                // A false return means the step's stored state no longer allowed the claim, so
                // nothing is dispatched.
                finish(callback, new DeliveryResult(orderId,
                        DeliveryResult.ResultState.NOT_READY, "COMMAND_CAS_REJECTED"));
                return;
            }
            // A malformed stored UUID makes fromString throw an IllegalArgumentException, which
            // the catch below reports as UNKNOWN.
            dispatchOnMainThread(nextPending, UUID.fromString(optionalOrder.get().getPlayerUuid()), callback);
        } catch (RuntimeException exception) {
            // Because the failure may have come after startCommand, whether the step is claimed
            // cannot be told, so the result is UNKNOWN rather than NOT_READY.
            plugin.getLogger().warning("Delivery state failed for "
                    + orderId + ": " + exception.getMessage());
            finish(callback, new DeliveryResult(
                    orderId, DeliveryResult.ResultState.UNKNOWN, "LOCAL_STORAGE_ERROR"));
        }
    }

    private void dispatchOnMainThread(
            final DeliveryRecord step, final UUID playerUuid, final ResultCallback callback) {
        try {
            // Bukkit player lookup, op changes and command dispatch are done on the main server
            // thread, so the step runs inside a runTask task.
            plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
                @Override
                public void run() {
                    final Player player = plugin.getServer().getPlayer(playerUuid);
                    // The command is not run for an absent or offline player; the claimed step is
                    // handed back to PENDING instead.
                    if (player == null || !player.isOnline()) {
                        resetOfflineCommand(step, callback);
                        return;
                    }

                    boolean dispatched = false;
                    // Catching Throwable, Errors included, keeps the result step below reachable
                    // so a claimed step is not left without any follow-up.
                    Throwable failure = null;
                    try {
                        CommandParser.DecodedCommand command =
                                CommandParser.decode(step.getCommand());
                        // CONSOLE runs through the console sender, PLAYER runs as the player, and
                        // any other target runs as the player with temporary operator rights.
                        if (command.getTarget() == CommandRunner.CONSOLE) {
                            dispatched = plugin.getServer().dispatchCommand(
                                    plugin.getServer().getConsoleSender(),
                                    command.getCommand());
                        } else if (command.getTarget() == CommandRunner.PLAYER) {
                            dispatched = plugin.getServer().dispatchCommand(
                                    player, command.getCommand());
                        } else {
                            // Run as the player with operator rights granted only for this command
                            boolean wasOperator = player.isOp();
                            // The finally block revokes operator rights even when dispatch throws,
                            // and only for a player who was not already an operator, so an
                            // existing operator keeps that status.
                            try {
                                if (!wasOperator) {
                                    player.setOp(true);
                                }
                                dispatched = plugin.getServer().dispatchCommand(
                                        player, command.getCommand());
                            } finally {
                                if (!wasOperator) {
                                    player.setOp(false);
                                }
                            }
                        }
                    } catch (Throwable throwable) {
                        failure = throwable;
                    }
                    // Called on the main thread; the store writes happen in the async task that
                    // persistDispatchResult schedules.
                    persistDispatchResult(step, callback, dispatched, failure);
                }
            });
        } catch (RuntimeException exception) {
            // The task never ran, so the claimed step goes to returnCommandToPending with a reason.
            // Only a true return reports NOT_READY; otherwise the step's state is unknown.
            try {
                if (storage.returnCommandToPending(step.getOrderNo(),
                        step.getCommandIndex(), "MAIN_THREAD_SCHEDULE_FAILED")) {
                    finish(callback, new DeliveryResult(step.getOrderNo(),
                            DeliveryResult.ResultState.NOT_READY,
                            "MAIN_THREAD_SCHEDULE_FAILED"));
                } else {
                    finish(callback, new DeliveryResult(step.getOrderNo(),
                            DeliveryResult.ResultState.UNKNOWN,
                            "MAIN_THREAD_SCHEDULE_RESET_REJECTED"));
                }
            } catch (RuntimeException nestedException) {
                // If handing the step back itself throws, its stored state is uncertain, so the
                // result is UNKNOWN.
                finish(callback, new DeliveryResult(step.getOrderNo(),
                        DeliveryResult.ResultState.UNKNOWN,
                        "MAIN_THREAD_SCHEDULE_RESET_FAILED"));
            }
        }
    }

    /**
     * Runs on the main thread and moves the store write into an async task. A successful return to
     * PENDING ends the run as NOT_READY and releases the lock, so a later deliver call can claim
     * the step again; a rejected return is logged and reported as UNKNOWN.
     */
    private void resetOfflineCommand(final DeliveryRecord step, final ResultCallback callback) {
        try {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!storage.returnCommandToPending(step.getOrderNo(),
                                step.getCommandIndex(), "PLAYER_OFFLINE")) {
                            storage.writeLog("DELIVERY_UNKNOWN", step.getOrderNo(),
                                    "Unable to return offline command to PENDING at index "
                                            + step.getCommandIndex());
                            finish(callback, new DeliveryResult(step.getOrderNo(),
                                    DeliveryResult.ResultState.UNKNOWN,
                                    "OFFLINE_RESET_CAS_REJECTED"));
                            return;
                        }
                        finish(callback, new DeliveryResult(step.getOrderNo(),
                                DeliveryResult.ResultState.NOT_READY, "PLAYER_OFFLINE"));
                    } catch (RuntimeException exception) {
                        finish(callback, new DeliveryResult(step.getOrderNo(),
                                DeliveryResult.ResultState.UNKNOWN,
                                "OFFLINE_RESET_FAILED"));
                    }
                }
            });
        } catch (RuntimeException scheduleException) {
            // The reset task never ran, so the step stays in whatever state startCommand left it.
            finish(callback, new DeliveryResult(step.getOrderNo(),
                    DeliveryResult.ResultState.UNKNOWN, "OFFLINE_RESET_SCHEDULE_FAILED"));
        }
    }

    /**
     * Decides the stored outcome: a thrown failure marks the step uncertain and reports UNKNOWN,
     * otherwise a true dispatch becomes SUCCESS with reason ACCEPTED and a false one becomes
     * FAILED with reason COMMAND_NOT_ACCEPTED, written through completeCommand.
     */
    private void persistDispatchResult(
            final DeliveryRecord step,
            final ResultCallback callback,
            final boolean dispatched,
            final Throwable failure) {
        try {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, new Runnable() {
                @Override
                public void run() {
                    try {
                        if (failure != null) {
                            // The reason embeds the exception's simple class name, for example
                            // DISPATCH_EXCEPTION:NullPointerException, while the log entry uses
                            // the fully qualified name.
                            storage.markCommandUncertain(step.getOrderNo(), step.getCommandIndex(),
                                    "DISPATCH_EXCEPTION:" + failure.getClass().getSimpleName());
                            storage.writeLog("DELIVERY_UNKNOWN", step.getOrderNo(),
                                    "Command " + step.getCommandIndex()
                                            + " threw " + failure.getClass().getName());
                            finish(callback, new DeliveryResult(step.getOrderNo(),
                                    DeliveryResult.ResultState.UNKNOWN, "DISPATCH_EXCEPTION"));
                            return;
                        }

                        DeliveryStatus status = dispatched
                                ? DeliveryStatus.SUCCESS
                                : DeliveryStatus.FAILED;
                        String reason = dispatched ? "ACCEPTED" : "COMMAND_NOT_ACCEPTED";
                        // A false return means the stored step no longer matched what
                        // completeCommand expected, so the outcome is logged and left as UNKNOWN.
                        if (!storage.completeCommand(step.getOrderNo(),
                                step.getCommandIndex(), status, reason)) {
                            storage.writeLog("DELIVERY_UNKNOWN", step.getOrderNo(),
                                    "Command completion CAS failed at index "
                                            + step.getCommandIndex());
                            finish(callback, new DeliveryResult(step.getOrderNo(),
                                    DeliveryResult.ResultState.UNKNOWN,
                                    "COMPLETION_CAS_REJECTED"));
                            return;
                        }
                        // The FAILED status is stored before this return, so a later processOrder
                        // call on this order also stops with COMMAND_FAILED.
                        if (!dispatched) {
                            finish(callback, new DeliveryResult(step.getOrderNo(),
                                    DeliveryResult.ResultState.FAILED,
                                    "COMMAND_NOT_ACCEPTED"));
                            return;
                        }
                        // Continue with the next pending command of the same order
                        processOrder(step.getOrderNo(), callback);
                    } catch (RuntimeException exception) {
                        // Any store exception here leaves the step's recorded outcome unconfirmed,
                        // so the run ends as UNKNOWN.
                        plugin.getLogger().warning("Unable to persist delivery result for "
                                + step.getOrderNo() + ": " + exception.getMessage());
                        finish(callback, new DeliveryResult(step.getOrderNo(),
                                DeliveryResult.ResultState.UNKNOWN,
                                "RESULT_PERSIST_FAILED"));
                    }
                }
            });
        } catch (RuntimeException scheduleException) {
            // The command has already run on the main thread but its outcome was never written, so
            // the result is UNKNOWN.
            finish(callback, new DeliveryResult(step.getOrderNo(),
                    DeliveryResult.ResultState.UNKNOWN,
                    "ASYNC_PERSIST_SCHEDULE_FAILED"));
        }
    }

    /**
     * The id is removed before the callback runs, so a callback that immediately calls deliver for
     * the same order is not rejected as already running.
     */
    private void finish(ResultCallback callback, DeliveryResult result) {
        inFlightOrders.remove(result.getOrderId());
        notifyCallback(callback, result);
    }

    private static void notifyCallback(
            ResultCallback callback, DeliveryResult result) {
        // A null callback is allowed; the result is then dropped after the lock is released.
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * Receives a run's outcome on whichever thread reaches it: the caller's thread, the main
     * server thread or an async scheduler thread.
     */
    public interface ResultCallback {
        void onResult(DeliveryResult result);
    }
}
