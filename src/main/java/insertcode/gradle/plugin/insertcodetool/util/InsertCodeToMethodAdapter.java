/*
 * Instruments a class as ASM streams it through. visitMethod filters each method, gives qualifying
 * ones the next value of a counter shared across this adapter's calls, and reports it to the
 * optional listener. It then wraps the method's visitor so that visitCode emits the dispatcher
 * check before the original instructions. That check packs the receiver and arguments with box and
 * converts the dispatcher's Object result with unbox. It marks the fall-through point with a frame
 * from frameLocals, which CommonClassAdapter also uses.
 */
package insertcode.gradle.plugin.insertcodetool.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Gives each qualifying method an index, counted from 0 per class in visit order, and inserts at
 * its start: if PatchDispatcher.isPatched(classIndex, index) then return
 * PatchDispatcher.dispatch(classIndex, index, this or null, boxed arguments). A method qualifies
 * when it has code, is no constructor or static initializer, is neither synthetic nor bridge, and
 * its methodInstructionsTypeMap value (name + descriptor) is true.
 */
public class InsertCodeToMethodAdapter extends ClassVisitor {

    private static final String DISPATCHER = "com/hotfix/patchdispatcher/PatchDispatcher";

    /**
     * Receives each assigned index with the method's name plus descriptor, e.g. 1 and "show(I)V";
     * methods that are skipped are never reported.
     */
    public interface OnMethodVisitedListener {
        void onMethodVisited(int methodIndex, String methodName);
    }

    private final String className;
    private final String classIndex;
    private final Map<String, Boolean> methodInstructionsTypeMap;
    private final OnMethodVisitedListener listener;
    /**
     * Counts across every visitMethod call of this instance, so one adapter serves one class;
     * visiting a second class with it would continue the numbering.
     */
    private int methodIndex = 0;

    public InsertCodeToMethodAdapter(ClassVisitor cv, String className, String classIndex, Map<String, Boolean> methodInstructionsTypeMap, OnMethodVisitedListener listener) {
        super(Opcodes.ASM9, cv);
        this.className = className;
        this.classIndex = classIndex;
        this.methodInstructionsTypeMap = methodInstructionsTypeMap;
        this.listener = listener;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // Abstract and native methods get a visitor but never visitCode, so they are skipped here;
        // a map entry that is missing or false also leaves the method unchanged.
        if (mv == null || "<init>".equals(name) || "<clinit>".equals(name)
                || (access & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE | Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                || !Boolean.TRUE.equals(methodInstructionsTypeMap.get(name + desc))) {
            return mv;
        }
        // Taken only after the filter, so skipped methods use no index: with a skipped, then b and
        // c qualifying, b gets 0 and c gets 1.
        final int index = methodIndex++;
        if (listener != null) {
            listener.onMethodVisited(index, name + desc);
        }
        final boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
        // Built from the descriptor alone, since the frame at the original code's start must show
        // the locals as they are on entry.
        final Object[] locals = frameLocals(isStatic, className, desc);
        return new MethodVisitor(Opcodes.ASM9, mv) {
            @Override
            public void visitCode() {
                super.visitCode();
                Type[] argumentTypes = Type.getArgumentTypes(desc);
                Type returnType = Type.getReturnType(desc);
                Label original = new Label();
                visitLdcInsn(classIndex);
                visitLdcInsn(index);
                visitMethodInsn(Opcodes.INVOKESTATIC, DISPATCHER, "isPatched", "(Ljava/lang/String;I)Z", false);
                // When isPatched returns false it pushes 0, and IFEQ then jumps straight to the
                // unchanged body.
                visitJumpInsn(Opcodes.IFEQ, original);
                visitLdcInsn(classIndex);
                visitLdcInsn(index);
                if (isStatic) {
                    visitInsn(Opcodes.ACONST_NULL);
                } else {
                    visitVarInsn(Opcodes.ALOAD, 0);
                }
                visitLdcInsn(argumentTypes.length);
                visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
                // Slot 0 holds this for instance methods, so arguments begin at 1.
                int slot = isStatic ? 0 : 1;
                for (int i = 0; i < argumentTypes.length; i++) {
                    visitInsn(Opcodes.DUP);
                    visitLdcInsn(i);
                    visitVarInsn(argumentTypes[i].getOpcode(Opcodes.ILOAD), slot);
                    box(this, argumentTypes[i]);
                    visitInsn(Opcodes.AASTORE);
                    // Long and double take two slots: for static (JI)V the long loads from slot 0
                    // and the int from slot 2.
                    slot += argumentTypes[i].getSize();
                }
                visitMethodInsn(Opcodes.INVOKESTATIC, DISPATCHER, "dispatch", "(Ljava/lang/String;ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false);
                unbox(this, returnType);
                // For void, unbox has popped the result and this opcode becomes RETURN; otherwise
                // it matches the type, e.g. IRETURN for int.
                visitInsn(returnType.getOpcode(Opcodes.IRETURN));
                visitLabel(original);
                // The branch target needs a frame: the entry locals and an empty stack, since IFEQ
                // consumed the only value.
                visitFrame(Opcodes.F_NEW, locals.length, locals, 0, new Object[0]);
                // Keeps the original code's own first frame, if it has one, at another offset.
                visitInsn(Opcodes.NOP);
            }
        };
    }

    /**
     * The expanded frame locals on entry to a method: this (unless static) and its parameters.
     */
    static Object[] frameLocals(boolean isStatic, String owner, String desc) {
        // Example: an instance method of a/B with (JLjava/lang/String;[I)V gives [a/B, LONG,
        // java/lang/String, [I]; here long and double take one entry each, not their two slots.
        List<Object> locals = new ArrayList<>();
        if (!isStatic) {
            locals.add(owner);
        }
        for (Type type : Type.getArgumentTypes(desc)) {
            switch (type.getSort()) {
                case Type.BOOLEAN:
                case Type.BYTE:
                case Type.CHAR:
                case Type.SHORT:
                case Type.INT:
                    locals.add(Opcodes.INTEGER);
                    break;
                case Type.FLOAT:
                    locals.add(Opcodes.FLOAT);
                    break;
                case Type.LONG:
                    locals.add(Opcodes.LONG);
                    break;
                case Type.DOUBLE:
                    locals.add(Opcodes.DOUBLE);
                    break;
                default:
                    locals.add(type.getInternalName());
            }
        }
        return locals.toArray();
    }

    private static void box(MethodVisitor mv, Type type) {
        Type boxed = boxedType(type);
        if (boxed != null) {
            // Example: int becomes Integer.valueOf with descriptor (I)Ljava/lang/Integer;, while
            // objects and arrays are stored as they are.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, boxed.getInternalName(), "valueOf", "(" + type.getDescriptor() + ")" + boxed.getDescriptor(), false);
        }
    }

    /**
     * Turns the Object on the stack into the return type; for void it is dropped.
     */
    private static void unbox(MethodVisitor mv, Type type) {
        if (type.getSort() == Type.VOID) {
            mv.visitInsn(Opcodes.POP);
            return;
        }
        Type boxed = boxedType(type);
        if (boxed == null) {
            mv.visitTypeInsn(Opcodes.CHECKCAST, type.getInternalName());
            return;
        }
        mv.visitTypeInsn(Opcodes.CHECKCAST, boxed.getInternalName());
        // Example: int casts to Integer and calls intValue()I, since getClassName of a primitive
        // is its keyword; a null result throws NullPointerException here.
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, boxed.getInternalName(), type.getClassName() + "Value", "()" + type.getDescriptor(), false);
    }

    /**
     * Returns null for objects and arrays, and for void, which unbox handles before calling this.
     */
    private static Type boxedType(Type type) {
        switch (type.getSort()) {
            case Type.BOOLEAN:
                return Type.getObjectType("java/lang/Boolean");
            case Type.BYTE:
                return Type.getObjectType("java/lang/Byte");
            case Type.CHAR:
                return Type.getObjectType("java/lang/Character");
            case Type.SHORT:
                return Type.getObjectType("java/lang/Short");
            case Type.INT:
                return Type.getObjectType("java/lang/Integer");
            case Type.FLOAT:
                return Type.getObjectType("java/lang/Float");
            case Type.LONG:
                return Type.getObjectType("java/lang/Long");
            case Type.DOUBLE:
                return Type.getObjectType("java/lang/Double");
            default:
                return null;
        }
    }
}
