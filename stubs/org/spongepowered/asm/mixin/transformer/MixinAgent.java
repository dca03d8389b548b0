// Stand-in for Mixin's load-time weaver, run as a Java agent. It reads the mixin configs that the
// mods' fabric.mod.json files name (the "mixins" and "client" lists: the stand-in game is a client
// with its integrated server), copies each @Inject handler into its target class and calls it at
// the HEAD or before each RETURN of the target method, static or instance, with `this` being the
// target object. A cancelled CallbackInfo returns at once; at RETURN the method returns the
// CallbackInfoReturnable's value. require = 0 skips a missing target method.
package org.spongepowered.asm.mixin.transformer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class MixinAgent implements ClassFileTransformer, Opcodes {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String CALLBACK_INFO = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String CALLBACK_INFO_RETURNABLE = CALLBACK_INFO + "Returnable";

    /** Internal names of the mixin classes, by the internal name of their target class. */
    private final Map<String, List<String>> mixinsByTarget = new HashMap<>();

    public static void premain(String arguments, Instrumentation instrumentation) throws IOException {
        MixinAgent agent = new MixinAgent();
        for (JsonObject mod : FabricLoader.readJsonResources("fabric.mod.json")) {
            if (mod.has("mixins")) {
                for (JsonElement config : mod.getAsJsonArray("mixins")) {
                    agent.addConfig(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
                }
            }
        }
        instrumentation.addTransformer(agent);
    }

    private void addConfig(String configName) throws IOException {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        for (JsonObject config : FabricLoader.readJsonResources(configName)) {
            String mixinPackage = config.get("package").getAsString();
            for (String list : new String[]{"mixins", "client"}) {
                if (!config.has(list)) {
                    continue;
                }
                for (JsonElement mixinName : config.getAsJsonArray(list)) {
                    String mixin = (mixinPackage + "." + mixinName.getAsString()).replace('.', '/');
                    AnnotationNode annotation = find(readClass(loader, mixin).invisibleAnnotations, MIXIN);
                    for (Object target : (List<?>) value(annotation, "targets")) {
                        mixinsByTarget.computeIfAbsent(((String) target).replace('.', '/'), key -> new ArrayList<>()).add(mixin);
                    }
                }
            }
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        List<String> mixins = mixinsByTarget.get(className);
        if (mixins == null) {
            return null;
        }
        ClassLoader resources = loader != null ? loader : ClassLoader.getSystemClassLoader();
        try {
            ClassNode target = new ClassNode();
            new ClassReader(bytes).accept(target, 0);
            Map<MethodNode, List<AbstractInsnNode>> originalReturns = new HashMap<>();
            for (String mixinName : mixins) {
                ClassNode mixin = readClass(resources, mixinName);
                // Only @Inject methods are copied, and the mixin's other methods and fields are
                // not merged, unlike Mixin, which adds them to the target class.
                for (MethodNode handler : mixin.methods) {
                    AnnotationNode inject = find(handler.invisibleAnnotations, INJECT);
                    if (inject != null) {
                        inject(target, mixin, handler, inject, originalReturns);
                    }
                }
            }
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
                // Walks class files instead of loading classes: the target is being defined.
                @Override
                protected String getCommonSuperClass(String type1, String type2) {
                    List<String> ancestors = new ArrayList<>();
                    for (String type = type1; type != null; type = superName(resources, type)) {
                        ancestors.add(type);
                    }
                    for (String type = type2; type != null; type = superName(resources, type)) {
                        if (ancestors.contains(type)) {
                            return type;
                        }
                    }
                    return "java/lang/Object";
                }
            };
            target.accept(writer);
            return writer.toByteArray();
        } catch (Throwable error) {
            // The JVM drops exceptions thrown here and loads the class unchanged: report them.
            error.printStackTrace();
            // A failed weave leaves the class unchanged here, whereas Mixin stops with an error.
            return null;
        }
    }

    private static void inject(
        ClassNode target,
        ClassNode mixin,
        MethodNode handler,
        AnnotationNode inject,
        Map<MethodNode, List<AbstractInsnNode>> originalReturns
    ) {
        String point = (String) value((AnnotationNode) value(inject, "at"), "value");
        boolean cancellable = Boolean.TRUE.equals(value(inject, "cancellable"));
        MethodNode copy = new MethodNode(
            ACC_PRIVATE | ACC_SYNTHETIC | (handler.access & ACC_STATIC),
            "handler$" + mixin.name.substring(mixin.name.lastIndexOf('/') + 1) + "$" + handler.name,
            handler.desc,
            handler.signature,
            null
        );
        // The handler's descriptor is not checked against the target method's, unlike Mixin, which
        // rejects a mismatched handler.
        handler.accept(copy);
        target.methods.add(copy);

        for (Object selector : (List<?>) value(inject, "method")) {
            String spec = (String) selector;
            int descriptorStart = spec.indexOf('(');
            String name = descriptorStart < 0 ? spec : spec.substring(0, descriptorStart);
            String descriptor = descriptorStart < 0 ? null : spec.substring(descriptorStart);
            MethodNode method = target.methods.stream()
                .filter(candidate -> candidate.name.equals(name) && (descriptor == null || candidate.desc.equals(descriptor)))
                .findFirst()
                .orElse(null);
            if (method == null) {
                if (Integer.valueOf(0).equals(value(inject, "require"))) {
                    continue;
                }
                throw new IllegalStateException("No target " + spec + " in " + target.name + " for " + mixin.name);
            }

            List<AbstractInsnNode> returns = originalReturns.computeIfAbsent(method, MixinAgent::returnInstructions);
            if ("HEAD".equals(point)) {
                method.instructions.insert(callHandler(target, method, copy, cancellable, false));
            } else if ("RETURN".equals(point)) {
                for (AbstractInsnNode exit : returns) {
                    method.instructions.insertBefore(exit, callHandler(target, method, copy, cancellable, true));
                }
            } else {
                // Only HEAD and RETURN are supported, so points that Mixin offers, such as INVOKE
                // or TAIL, are refused here.
                throw new IllegalStateException("Unsupported injection point " + point + " in " + mixin.name);
            }
        }
    }

    private static List<AbstractInsnNode> returnInstructions(MethodNode method) {
        List<AbstractInsnNode> returns = new ArrayList<>();
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction.getOpcode() >= IRETURN && instruction.getOpcode() <= RETURN) {
                returns.add(instruction);
            }
        }
        return returns;
    }

    /**
     * Creates the callback info, calls the handler with the target's arguments and, at RETURN,
     * leaves the callback's return value on the stack for the method's own return instruction.
     */
    private static InsnList callHandler(ClassNode target, MethodNode method, MethodNode handler, boolean cancellable, boolean atReturn) {
        Type returnType = Type.getReturnType(method.desc);
        boolean returnable = returnType.getSort() != Type.VOID;
        String info = returnable ? CALLBACK_INFO_RETURNABLE : CALLBACK_INFO;
        boolean isStatic = (method.access & ACC_STATIC) != 0;
        InsnList code = new InsnList();

        int infoLocal = method.maxLocals++;
        int valueLocal = -1;
        if (atReturn && returnable) {
            valueLocal = method.maxLocals;
            method.maxLocals += returnType.getSize();
            code.add(new VarInsnNode(returnType.getOpcode(ISTORE), valueLocal));
        }
        code.add(new TypeInsnNode(NEW, info));
        code.add(new InsnNode(DUP));
        code.add(new LdcInsnNode(method.name));
        code.add(new InsnNode(cancellable ? ICONST_1 : ICONST_0));
        if (valueLocal >= 0) {
            code.add(new VarInsnNode(returnType.getOpcode(ILOAD), valueLocal));
            box(code, returnType);
            code.add(new MethodInsnNode(INVOKESPECIAL, info, "<init>", "(Ljava/lang/String;ZLjava/lang/Object;)V"));
        } else {
            code.add(new MethodInsnNode(INVOKESPECIAL, info, "<init>", "(Ljava/lang/String;Z)V"));
        }
        code.add(new VarInsnNode(ASTORE, infoLocal));

        int local = 0;
        if (!isStatic) {
            code.add(new VarInsnNode(ALOAD, 0));
            local = 1;
        }
        // Handlers receive only the target's arguments and the info, with no capture of locals,
        // unlike Mixin's locals option.
        for (Type argument : Type.getArgumentTypes(method.desc)) {
            code.add(new VarInsnNode(argument.getOpcode(ILOAD), local));
            local += argument.getSize();
        }
        code.add(new VarInsnNode(ALOAD, infoLocal));
        code.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, target.name, handler.name, handler.desc));

        if (atReturn) {
            if (returnable) {
                returnValue(code, infoLocal, returnType);
            }
        } else if (cancellable) {
            LabelNode proceed = new LabelNode();
            code.add(new VarInsnNode(ALOAD, infoLocal));
            code.add(new MethodInsnNode(INVOKEVIRTUAL, CALLBACK_INFO, "isCancelled", "()Z"));
            code.add(new JumpInsnNode(IFEQ, proceed));
            if (returnable) {
                returnValue(code, infoLocal, returnType);
            }
            code.add(new InsnNode(returnable ? returnType.getOpcode(IRETURN) : RETURN));
            code.add(proceed);
        }
        return code;
    }

    private static void returnValue(InsnList code, int infoLocal, Type returnType) {
        code.add(new VarInsnNode(ALOAD, infoLocal));
        code.add(new MethodInsnNode(INVOKEVIRTUAL, CALLBACK_INFO_RETURNABLE, "getReturnValue", "()Ljava/lang/Object;"));
        String wrapper = wrapper(returnType);
        code.add(new TypeInsnNode(CHECKCAST, wrapper != null ? wrapper : returnType.getInternalName()));
        if (wrapper != null) {
            code.add(new MethodInsnNode(INVOKEVIRTUAL, wrapper, returnType.getClassName() + "Value", "()" + returnType.getDescriptor()));
        }
    }

    private static void box(InsnList code, Type type) {
        String wrapper = wrapper(type);
        if (wrapper != null) {
            code.add(new MethodInsnNode(INVOKESTATIC, wrapper, "valueOf", "(" + type.getDescriptor() + ")L" + wrapper + ";"));
        }
    }

    private static String wrapper(Type type) {
        return switch (type.getSort()) {
            case Type.BOOLEAN -> "java/lang/Boolean";
            case Type.CHAR -> "java/lang/Character";
            case Type.BYTE -> "java/lang/Byte";
            case Type.SHORT -> "java/lang/Short";
            case Type.INT -> "java/lang/Integer";
            case Type.FLOAT -> "java/lang/Float";
            case Type.LONG -> "java/lang/Long";
            case Type.DOUBLE -> "java/lang/Double";
            default -> null;
        };
    }

    private static ClassNode readClass(ClassLoader loader, String internalName) throws IOException {
        try (InputStream in = loader.getResourceAsStream(internalName + ".class")) {
            if (in == null) {
                throw new IOException("Mixin class not found: " + internalName);
            }
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            return node;
        }
    }

    private static String superName(ClassLoader loader, String internalName) {
        try (InputStream in = loader.getResourceAsStream(internalName + ".class")) {
            return in == null ? null : new ClassReader(in).getSuperName();
        } catch (IOException error) {
            return null;
        }
    }

    private static AnnotationNode find(List<AnnotationNode> annotations, String descriptor) {
        if (annotations != null) {
            for (AnnotationNode annotation : annotations) {
                if (annotation.desc.equals(descriptor)) {
                    return annotation;
                }
            }
        }
        return null;
    }

    private static Object value(AnnotationNode annotation, String key) {
        if (annotation != null && annotation.values != null) {
            for (int i = 0; i < annotation.values.size(); i += 2) {
                if (annotation.values.get(i).equals(key)) {
                    return annotation.values.get(i + 1);
                }
            }
        }
        return null;
    }
}
